/*
 * Hosts the app's three-tab home screen and runs its start-up work. onCreate tints the status bar,
 * binds DeviceService when it is not running, starts AppVersionUpdateHandlerService, builds the
 * tabs, adds an optional badge, applies the stored language and requests the error-code table.
 * checkArVersion runs on each onResume and on MESSAGE_UPDATE_VERSION, and its reply leads either
 * to DialogShowUpdateActivity or to a SophixManager patch query. A static listener set here turns
 * any patch message into a restart dialog. A second back press within two seconds ends the
 * process.
 */
package com.seltarix.icm.csdlxy.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.SophixStubApplication;
import com.seltarix.icm.csdlxy.control.BadgeView;
import com.seltarix.icm.csdlxy.control.SystemBarTintManager;
import com.seltarix.icm.csdlxy.entity.req.AppVersionReq;
import com.seltarix.icm.csdlxy.entity.req.ErrorCodeInfoReq;
import com.seltarix.icm.csdlxy.entity.resp.AppVersionResp;
import com.seltarix.icm.csdlxy.entity.resp.ErrorCodeInfoRsp;
import com.seltarix.icm.csdlxy.fragment.CardFragment;
import com.seltarix.icm.csdlxy.fragment.MainFragment;
import com.seltarix.icm.csdlxy.fragment.MeFragment;
import com.seltarix.icm.csdlxy.lan.LocalManageUtil;
import com.seltarix.icm.csdlxy.service.AppVersionUpdateHandlerService;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.Store;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.csdlxy.util.Util;
import com.seltarix.icm.csdlxy.util.feedback.PublicWay;
import com.seltarix.icm.push.DeviceService;
import com.taobao.sophix.SophixManager;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity{

	private final String TAG_MAIN_FRAGMENT = "com.seltarix.icm.csdlxy.mainfragment";
	private final String TAG_CARD_FRAGMENT = "com.seltarix.icm.csdlxy.cardfragment";
	private final String TAG_ME_FRAGMENT = "com.seltarix.icm.csdlxy.mefragment";
	/**
	 * Set by the first back press and cleared by a timer 2000 ms later; a second press while it is
	 * true ends the process.
	 */
	private boolean isExit = false;
	private BadgeView badgeView;
	private DeviceService myService;
	
	private FragmentTabHost fragmentTabHost;
	/**
	 * Must line up index by index with textIDs, imageButtonDrawables and fragmentArray, because
	 * initFragment uses one loop index i for all four and takes its count from this array.
	 */
	private String[] fragmentTags = new String[]{TAG_MAIN_FRAGMENT, TAG_CARD_FRAGMENT, TAG_ME_FRAGMENT};//没多一个常量就要 +1
	private int[] textIDs = new int[] { R.string.main_radio_main, R.string.main_radio_card, R.string.main_radio_me };
    private int[] imageButtonDrawables = new int[] { R.drawable.radio_main, R.drawable.radio_card, R.drawable.radio_me };
    public static final int MESSAGE_UPDATE_VERSION = 1;
    
	@SuppressWarnings("rawtypes")
	private Class[] fragmentArray = new Class[] {MainFragment.class, CardFragment.class, MeFragment.class }; //fragment类，同上+1
	/**
	 * Set in each onCreate; onDestroy compares against it so that only the latest instance clears
	 * the shared listener.
	 */
	public static MainActivity instance = null;
	
	/**
	 * Created with the activity, so it handles messages on the main thread; MESSAGE_UPDATE_VERSION
	 * reruns the version check and every other code is ignored.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_VERSION:
				checkArVersion();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.status_bar_bg_blue);
		}
		
		// Binding is skipped when ConfigUtil reports the service as running, so myService can stay
		// null and onDestroy can reach unbindService for a connection that was never bound.
		if (!ConfigUtil.isServiceRunning(this)) {
			// 与Service建立关联
			Intent pullServiceIntent = new Intent(this, DeviceService.class);
			bindService(pullServiceIntent, connection, Context.BIND_AUTO_CREATE);
		}
		
		if (!ConfigUtil.isServiceVersionHandlerRunning(this)) {
			Intent pullServiceIntent = new Intent(this, AppVersionUpdateHandlerService.class);
			startService(pullServiceIntent);
		}
		
		PublicWay.activityList.add(this);
        MainActivity.instance = this;
        // initFragment must run before resumeBadgeView, which reads the tab widget that
        // initFragment creates.
        initFragment();
        resumeBadgeView();
		Util.verifyStoragePermissions(MainActivity.this);
		
		// The listener is static and may be called off the main thread, so the dialog is posted
		// with runOnUiThread; each new MainActivity replaces the previous listener.
		SophixStubApplication.msgDisplayListener = new SophixStubApplication.MsgDisplayListener() {
			@Override
			public void handle(final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateConsole(msg);
                    }
                });
			}
		};
		
		changeAppLanguage();
		
		setErrorCode();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer MainActivity may already have replaced instance and the listener; clearing only
		// while this is still the current one keeps the newer listener in place.
		if (MainActivity.instance == this) {
			SophixStubApplication.msgDisplayListener = null;
		}
		// unbindService throws IllegalArgumentException for a connection that is not bound, which
		// happens when onCreate skipped the bind; the catch lets destruction finish.
		try {
			unbindService(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理系统语言
	 */
	public void changeAppLanguage() {
		// A null or empty stored language leaves the configuration unchanged; otherwise a Locale
		// built from the stored string replaces the resources' locale, so strings looked up
		// afterwards use it.
		String language = Store.getLanguageLocal(MainActivity.this);
		if (language != null && !"".equals(language)) {
			Locale myLocale = new Locale(language);
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			final Configuration conf = res.getConfiguration();
			conf.locale = myLocale;
			res.updateConfiguration(conf, dm);
		}
	}
	
	/**
	 * 更新控制台
	 */
	private void updateConsole(final String content) {
		// content is not used; any message from the listener leads to the same restart dialog.
		showForceRestartAppDialog();
	}
	
	/**
	 * 提示用户杀掉进程重启应用
	 */
	private void showForceRestartAppDialog() {
		final View view = View.inflate(this,R.layout.common_activity_dialog_layout, null);
		// Not cancelable, so back and outside taps do not close it; the confirm button ends the
		// process.
		new AlertDialog.Builder(MainActivity.this)
				.setView(view).setCancelable(false).show();
		
		view.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SophixManager.getInstance().killProcessSafely();
			}
		});
	}
	
	public void checkArVersion() {
		final Gson gson = new Gson();
		// Fallback sent when the package info lookup throws; otherwise the installed versionName
		// is sent.
		String appVersion = "1.0.00";
		
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion = pinfo.versionName;
		} catch (Exception e) {
		}
		
						
		AppVersionReq mAppVersionReq = new AppVersionReq();
		mAppVersionReq.setVersionCode(appVersion);
		mAppVersionReq.setPatchCode("");
		final String reqParam = gson.toJson(mAppVersionReq);
		
		AsyncHttpHelper.getInstance()
				.post(this,
						HBApplication.REQURL + ConfigUtil.getPropertiesURL(
								MainActivity.this, "isCheckArVersion_url"),
						reqParam, new HttpCallBack<AppVersionResp>() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, String rawJsonResponse,
									AppVersionResp response) {

								// 判断服务器返回的错误代码,并做处理。
								String code = response.getRsCode();

								// Only a reply whose code equals this literal moves on; any other
								// code, and any failure, ends the check without a prompt.
								if (code != null && code.equals("AAAAAAA")) {

									String installType = response.getInstallType();
									String remark = response.getRemark();
									String downloadURL = response.getUrl();
									updateApplication(installType, remark,downloadURL, response);
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									String rawJsonData, AppVersionResp errorResponse) {
								super.onFailure(statusCode, headers, throwable, rawJsonData,
										errorResponse);
							}
						});
	}
	
	public void updateApplication(String installType,String remark,String downloadURL,AppVersionResp response)
	{
		// "0" and "1" both open the update screen and differ only in isForce (false for "0", true
		// for "1"); "3" queries a patch; any other value does nothing.
		if(installType.equals("0"))
		{
			String path = Environment.getExternalStorageDirectory().getPath() +File.separator+ "seltarix" + File.separator + "ICMApp";
			// The name carries the current time to the second from getTime: hb_icmapp_, then a
			// 14-digit yyyyMMddHHmmss stamp, then .apk.
			File file = new File(path, "hb_icmapp_"+ getTime() + ".apk");
		    if (!file.exists()) 
		    {
	        	alertAppVersion(file, remark,downloadURL,false);	
		    }
		}
		else if(installType.equals("1"))
		{
			String path = Environment.getExternalStorageDirectory().getPath() +File.separator+ "seltarix" + File.separator + "ICMApp";
			File file = new File(path, "hb_icmapp_"+ getTime() + ".apk");
		    if (!file.exists()) 
		    {
	        	alertAppVersion(file, remark,downloadURL,true);	
		    }
		}
		else if(installType.equals("3"))
		{
			//检查补丁更新
			setQuery();
		}
	}
	
	
	//获取当前时间段
	public String getTime(){        
	    // Built on each call with the default locale and time zone; because the result puts the
	    // year first, its text order follows time order.
	    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
	    String date = df.format(new Date());
	    return date;   
	}
	
	//手动调用补丁策略
	public void setQuery() {
	    // Asks SophixManager to look for and load a new patch; reached when the reply's
	    // installType is "3".
	    SophixManager.getInstance().queryAndLoadNewPatch();
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// OR sets only the translucent-status bit and AND with its complement clears only that
		// bit, so other window flags keep their values.
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs the version check on every return to the foreground, including the first resume
		// right after onCreate.
		checkArVersion();
	}
	
	private void resumeBadgeView(){
		// When the preference is false no badge is made and badgeView stays null, which the tab-2
		// click handler checks before hiding it.
		if (SharedPreferencesUtil.isBadgeView()) {
			badgeView = new BadgeView(this,
					fragmentTabHost.getTabWidget(), 2);
			badgeView.setText("new");
			badgeView.setTextSize(8);
			badgeView.setTextColor(Color.WHITE);
			badgeView.setBadgePosition(2);
			badgeView.setAlpha(1);
			badgeView.setBadgeMargin(32, 32);
		}
	}

	private void initFragment() {

		fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.fragment_container);
		// null removes the dividers between tab indicators.
		fragmentTabHost.getTabWidget().setDividerDrawable(null); 

		for(int i = 0; i < fragmentTags.length; i++)
		{
			TabHost.TabSpec spec = fragmentTabHost.newTabSpec(fragmentTags[i]).setIndicator(getView(i));
			fragmentTabHost.addTab(spec, fragmentArray[i], null);
		}
		
		// Replacing this tab's click listener drops FragmentTabHost's own switching for index 2,
		// so the handler calls setCurrentTab(2) itself before hiding the badge and saving that it
		// should not show.
		fragmentTabHost.getTabWidget().getChildAt(2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentTabHost.setCurrentTab(2);
				if (badgeView != null) {
					badgeView.hide();
					SharedPreferencesUtil.setisShowBud(false);
				}
			}
		});
	}

	public void alertAppVersion(File file,String remark,String downloadURL,boolean isForce)
	{
		// Starts DialogShowUpdateActivity only when ConfigUtil.isMainActivityTop reports false for
		// that class; the URL, remark, force flag and target path go along as extras.
		if (!ConfigUtil.isMainActivityTop(MainActivity.this, DialogShowUpdateActivity.class)) 
		{
			Intent intent = new Intent(MainActivity.this, DialogShowUpdateActivity.class);   
			intent.putExtra("downloadURL", downloadURL);
			intent.putExtra("remark", remark);
			intent.putExtra("isForce", isForce);
			intent.putExtra("filePath", file.toString());
			startActivity(intent);  
		}
	}

	
	public static String getMIMEType(File f) { 
        String type; 
        String fName=f.getName(); 
        /* 取得扩展名 */ 
        String end=fName.substring(fName.lastIndexOf(".")+1,fName.length()); 
        /* 依扩展名的类型决定MimeType */ 
        if(end.equals("apk")){ 
            type = "application/vnd.android.package-archive"; 
        }else{ 
            type = "*/*"; 
        } 
        return type; 
	}
	
	private View getView(int i) {
		// Inflates a new indicator for tab i and fills it from imageButtonDrawables[i] and
		// textIDs[i], so i must be a valid index in both arrays.
		View localView = View.inflate(this,
				R.layout.menutabcontent, null);
		ImageView localImageView = (ImageView) localView
				.findViewById(R.id.image);
		TextView localTextView = (TextView) localView.findViewById(R.id.text);

		localImageView.setImageDrawable(getResources().getDrawable(imageButtonDrawables[i]));
		localTextView.setText(getString(textIDs[i]));
		
		return localView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Only the first event of a back press goes to exitBy2Click and is consumed; repeated back
		// events and other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitBy2Click(); // 调用双击退出函数
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void exitBy2Click() {
		if (!isExit) {
			isExit = true; // 准备退出
			ToastUtil.showToast(this, R.string.note_doubleclick_exit, Toast.LENGTH_SHORT);
			Timer tExit = new Timer();
			// The task runs on the Timer's own thread after 2000 ms, so a second back press counts
			// only inside that window.
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000);
		} else {
			// The second press ends the whole process through SophixManager instead of only
			// finishing this activity.
			SophixManager.getInstance().killProcessSafely();
		}
	}
	
	
	private ServiceConnection connection = new ServiceConnection() {
		// Runs after bindService connects; myService holds a usable reference only between this
		// call and onServiceDisconnected.
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 绑定成功后，取得DeviceService的实例，这样就可以调用Service中的方法
			myService = ((DeviceService.MyBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			myService = null;
		}
	};
	
	
	/**
	 * 错误码对照表
	 */
	public void setErrorCode()
	{
		
		//显示语言种类 1=英文  2=中文
		int languageCode = LocalManageUtil.getSetLanguageLocaleInt(MainActivity.this);
				
		// languageCode 1 gives "EN" and 2 gives "CN"; any other value falls back to the country of
		// LocalManageUtil.getLocale(), "CN" for country CN and "EN" otherwise, so a US locale
		// gives "EN".
		String languageType = "CN";
		if(languageCode == 1)
		{
			languageType = "EN";
		}
		else if(languageCode == 2)
		{
			languageType = "CN";
		}
		else
		{
			Locale mLocale = LocalManageUtil.getLocale();
			String country = mLocale.getCountry();
			if("CN".equals(country))
			{
				languageType = "CN";
			}
			else
			{
				languageType = "EN";
			}
		}
		
		// A final copy so the anonymous callback can store the language the request was made in.
		final String language = languageType;
		
		final Gson gson = new Gson();
		ErrorCodeInfoReq  errorCodeInfoReq = new ErrorCodeInfoReq();
		errorCodeInfoReq.setLANGUAGE(languageType);
		
		String REFRESHDATE = SharedPreferencesUtil.getErrorCode("REFRESHDATE");
		// The saved refresh date is sent only when one is stored and it was saved for the same
		// language; with no saved date, or after a language change, an empty date is sent.
		if(TextUtils.isEmpty(REFRESHDATE))
		{
			errorCodeInfoReq.setREFRESHDATE("");
		}
		else
		{
			String LANGUAGE = SharedPreferencesUtil.getErrorCode("LANGUAGE");
			if(!LANGUAGE.equals(languageType))
			{
				errorCodeInfoReq.setREFRESHDATE("");
			}
			else
			{
				errorCodeInfoReq.setREFRESHDATE(REFRESHDATE);
			}
		}
		
		final String reqParam = gson.toJson(errorCodeInfoReq);
		
		AsyncHttpHelper.getInstance().post(	MainActivity.this,
						HBApplication.REQURL + ConfigUtil.getPropertiesURL(MainActivity.this, "getErrorCode"),
						reqParam, new HttpCallBack<ErrorCodeInfoRsp>() {

							@Override
							public void onSuccess(int statusCode,Header[] headers, String rawJsonResponse,ErrorCodeInfoRsp response) {

								// 判断服务器返回的错误代码,并做处理。
								final String code = response.getRETCODE();

								// Both the success literal and a non-empty RESLIST are needed
								// before the cache is touched; a missing or empty list leaves the
								// stored codes and date unchanged.
								if (code != null && code.equals("AAAAAAA")) {

									HashMap<String,String> reslist = response.getRESLIST();
									if(reslist != null && reslist.size()>0)
									{
										// Clearing first drops codes that are absent from the new
										// list, before the refresh date, the language and each
										// code-to-text entry are written as separate keys.
										SharedPreferencesUtil.clearErrorCode();
										
										String REFRESHDATE = response.getREFRESHDATE();
										
										SharedPreferencesUtil.setErrorCode("REFRESHDATE", REFRESHDATE);
										SharedPreferencesUtil.setErrorCode("LANGUAGE", language);
										
										Iterator<Map.Entry<String, String>> iter = reslist.entrySet().iterator();
										while(iter.hasNext())
										{
											Map.Entry<String,String> entry = iter.next();
											SharedPreferencesUtil.setErrorCode(entry.getKey(), entry.getValue());
										}
									}
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, ErrorCodeInfoRsp errorResponse) {
								super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
							}
							
		});
	}
}
