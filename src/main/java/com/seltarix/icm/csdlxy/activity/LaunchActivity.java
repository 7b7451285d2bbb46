/*
 * Runs the splash screen. After asking for five runtime permissions it checks the network. If the
 * base URL uses https and no certificates are marked as downloaded, it downloads them. Otherwise
 * it either sends a saved login to the account-info service or goes to login. isLoggedIn copies
 * the saved login from default preferences into HBApplication statics, and getUserInfo reads them
 * back for its request. Success responses update the notice count, the account id and a cached
 * user JSON, and the cached JSON lets the main screen still open when that request fails.
 */
package com.seltarix.icm.csdlxy.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.entity.req.AccInfoReq;
import com.seltarix.icm.csdlxy.entity.req.AppRegisterInfo;
import com.seltarix.icm.csdlxy.entity.resp.AccInfoRsp;
import com.seltarix.icm.csdlxy.fragment.LauncherNoGuideFragment;
import com.seltarix.icm.csdlxy.lan.LocalManageUtil;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.FileUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.InternetUtil;
import com.seltarix.icm.csdlxy.util.PermissionsUtils;
import com.seltarix.icm.csdlxy.util.PhoneInfo;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.hcelib.activity.database.DBContents;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("Override")
public class LaunchActivity extends FragmentActivity {

	/**
	 * Activity context saved in onCreate. downLoadCert uses it for device info and to write the
	 * certificate files, so that method relies on onCreate having run.
	 */
	private Context mcontext;

	/**
	 * Delay in milliseconds, 1000, that switchMain and switchLogin wait before leaving the splash
	 * screen.
	 */
	private final int SHOW_TIME_MIN = 1000; // minSec
	/**
	 * Epoch milliseconds when the account-info request is sent; end is set when switchMain is
	 * reached.
	 */
	private long start;
	private List<CardInfo> cardList;
	private long end;
	/**
	 * Retry prompt for a failed certificate download. It cannot be cancelled: Yes dismisses it and
	 * calls downLoadCert again, and No closes the activity.
	 */
	public void showDialog(int code, String content) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(LaunchActivity.this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.lable_notice1).setCancelable(false);
		dialog.setMessage(content);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				downLoadCert();
			}
		});
		dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				LaunchActivity.this.finish();
			}
		});
		dialog.create().show();
	}

	/**
	 * 描述：显示不可关闭的错误对话框. 
	 * 
	 * @param code 状态码
	 * @param content 显示内容
	 *
	 */
	public void showDialogError(int code, String content) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(LaunchActivity.this);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setTitle(R.string.lable_notice1).setCancelable(false);
		dialog.setMessage(content);
		dialog.setPositiveButton(R.string.string_dialog_sure, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The dialog is not cancelable, so this button is the only way out, and it always
				// ends the activity.
				LaunchActivity.this.finish();
			}
		});

		dialog.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_launch);

		startService(new Intent(this, HBApplication.class));
		mcontext = this;
		LauncherNoGuideFragment fragment = new LauncherNoGuideFragment();
		// The launcher fragment fills the splash layout while the permission and network checks
		// below run.
		getSupportFragmentManager().beginTransaction().add(R.id.launcher_fragment_container, fragment).commit();
		String[] permissions = new String[]{
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.CAMERA
		};
		// PermissionsUtils reports the outcome through permissionsResult. passPermissons continues
		// start-up, and forbitPermissons shows a notice and schedules the process to exit.
		PermissionsUtils.getInstance().chekPermissions(this, permissions, permissionsResult);
	}

	/**
	 * Start-up decisions once permissions are granted. With no network, an error dialog closes the
	 * app. With an https base URL and no stored certificate flag, the certificates are downloaded
	 * first, which leads to login. Otherwise a saved login runs getUserInfo, and no saved login
	 * runs switchLogin.
	 */
	PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult() {
		@Override
		public void passPermissons() {
			if (InternetUtil.isNetWorking(LaunchActivity.this)) {
				if (HBApplication.URL.contains("https")) {
					if (!SharedPreferencesUtil.takeIsDownCert()) {
						downLoadCert();
					} else {
						if (isLoggedIn()) {
							getUserInfo();
						} else {
							switchLogin();
						}
					}
				} else {
					if (isLoggedIn()) {
						getUserInfo();
					} else {
						switchLogin();
					}
				}
			} else {
				showDialogError(0, getString(R.string.string_no_internet));
			}
		}

		@Override
		public void forbitPermissons() {
			// Picks the message by the stored language setting. 1 gives English and 2 gives
			// Chinese; any other value gives Chinese only when the current locale's country is CN,
			// and keeps the English default otherwise.
			int languageType = LocalManageUtil.getSetLanguageLocaleInt(LaunchActivity.this);
			String showMsg = "Please go to Settings page to switch on the permissions of the application.";

			if (languageType == 1) {
				showMsg =  "Please go to Settings page to switch on the permissions of the application.";
			} else if (languageType == 2) {
				showMsg =  "请到设置页面打开应用所需要的权限";
			} else {
				Locale locale = LocalManageUtil.getLocale();
				String country = locale.getCountry();
				if ("CN".equals(country)) {
					showMsg =  "请到设置页面打开应用所需要的权限";
				}
			}
			ToastUtil.showToast(LaunchActivity.this, showMsg
					, Toast.LENGTH_SHORT);
			// The process is killed 5000 ms later, which gives the short toast time to show before
			// the app exits.
			HandlerStop.postDelayed(runnable, 5000);
		}
	};

	@TargetApi(Build.VERSION_CODES.M)
	@Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Grant results are handed to PermissionsUtils so it can finish the check started in
		// onCreate.
		PermissionsUtils.getInstance().onRequestPermissionsResult(LaunchActivity.this,
				requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("Launch activity","Launch activity on resume called");
	}

	/**
	 * 描述：判断用户是否已经登录. 如果还未登录，则返回false;
	 * 否则，返回true，同时，保存登录数据到{@link HBApplication}中
	 * 
	 * @return 如果存在已登录数据，则返回true
	 *
	 */
	private boolean isLoggedIn() {
		// Logged in means a non-empty DEFAULT_ACCID. In that case the token, organisation fields,
		// mobile number and both AIDs are copied into HBApplication statics, which getUserInfo
		// then reads for its request.
		boolean result = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String accID = sp.getString("DEFAULT_ACCID", "");
		if (!accID.equals("")) {
			String token = sp.getString("TOKEN", "");
			String orgId = sp.getString("DEFAULT_ORGID", "");
			String orgName = sp.getString("DEFAULT_ORG_NAME", "");
			String mobile = sp.getString("MOBILE", "");
			String aidOnline = sp.getString("DEFAULT_ORG_OL_AID", "");
			String aidOffline = sp.getString("DEFAULT_ORG_OFF_AID", "");

			String libid = sp.getString("LIB_ID", "");
			HBApplication.setAccId(accID);
			HBApplication.setToken(token);
			HBApplication.setOrgId(orgId);
			HBApplication.setOrgName(orgName);
			HBApplication.setMOBILENO(mobile);
			HBApplication.setOrgOfflineAID(aidOffline);
			HBApplication.setOrgOnLineAID(aidOnline);
			// A stored LIB_ID also sets the certificate flag. An empty id clears it, so a later
			// launch with an https URL downloads again; a non-empty id restores the id and marks
			// the certificates as present.
			if (libid.equals("")) {
				SharedPreferencesUtil.storageIsDownCert(false);
			} else {
				SharedPreferencesUtil.storageLIBid(libid);
				SharedPreferencesUtil.storageIsDownCert(true);
			}
			result = true;
		}
		return result;
	}

	private void downLoadCert() {
		// Registers the device by posting the app name, version, device id and MAC address as JSON
		// to the downLoadcert_url endpoint. The reply carries the library id, server and client
		// certificates and the client key, and these are written to app files.
		PhoneInfo deviceInfo = new PhoneInfo(mcontext);
		Gson gson = new Gson();
		AppRegisterInfo appRegisterInfo = new AppRegisterInfo();
		appRegisterInfo.setAppName(deviceInfo.getAPPName());
		appRegisterInfo.setAppVersion(deviceInfo.getAPPVersion());
		appRegisterInfo.setImei(deviceInfo.getDeviceId());
		appRegisterInfo.setMacAddress(deviceInfo.getMACAddress());
		final String reqParam = gson.toJson(appRegisterInfo);
		AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "downLoadcert_url"), reqParam, new HttpCallBack<HashMap<String, String>>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, HashMap<String, String> response) {
				// Only a RETCODE of AAAAAAA is handled as success; any other code shows the retry
				// dialog.
				if ("AAAAAAA".equals(response.get("RETCODE"))) {
					String libid = response.get("libId");
					SharedPreferencesUtil.storageLIBid(libid);

					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LaunchActivity.this);
					// The library id is kept in three places: SharedPreferencesUtil, the LIB_ID
					// preference that isLoggedIn reads on later launches, and HBApplication.
					sp.edit().putString("LIB_ID", libid).apply();
					HBApplication.setLibID(libid);
					String appServer = response.get("appServerCertificate");
					String clientCertificate = response.get("clientCertificate");
					String clientPrivateKey = response.get("clientPrivateKey");
					// Both certificate fields are wrapped in PEM begin and end lines, so a body X
					// is saved as the header line, then X, then the footer line. The private key
					// is saved exactly as received.
					String header = "-----BEGIN CERTIFICATE-----\n";
					String footer = "\n-----END CERTIFICATE-----";
					appServer = header + appServer + footer;
					clientCertificate = header + clientCertificate + footer;
					try {
						FileUtil.saveFile("ca_hbsys.crt", appServer.getBytes("UTF-8"), mcontext);
						FileUtil.saveFile("myclient.crt", clientCertificate.getBytes("UTF-8"), mcontext);
						FileUtil.saveFile("myclient.key", clientPrivateKey.getBytes("UTF-8"), mcontext);
						Log.e("myclient.crt:", new String(clientCertificate.getBytes("UTF-8")));
						Log.e("ca_hbsys.crt:", new String(appServer.getBytes("UTF-8")));
						// The downloaded flag is set only after all three files are written.
						SharedPreferencesUtil.storageIsDownCert(true);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// After a download the user is sent to login, not to getUserInfo, even when a
					// saved login exists.
					switchLogin();
				} else {
					showDialog(2, getString(R.string.string_cert_error));
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, HashMap<String, String> errorResponse) {
				// A transport failure is final: its dialog only closes the activity, unlike the
				// retry dialog shown for a non-success RETCODE.
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				throwable.printStackTrace();
				showDialogError(2, getString(R.string.string_server_error));
			}
		});
	}


	/**
	 * 异步登录获取用户信息
	 * 如果网络状况良好，并且正常登录后，进入主界面
	 * 否则，使用本地缓存数据，并且进入主界面。
	 */
	@SuppressLint("SimpleDateFormat")
	private void getUserInfo() {

		Gson gson = new Gson();
		AccInfoReq accinfo = new AccInfoReq();
		accinfo.setACCID(HBApplication.getAccId());
		accinfo.setORGID(HBApplication.getOrgId());

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// INFOID defaults to 0 when no latest notification id was saved.
		String infoID = sp.getString(HBApplication.getTAG_LATEST_NOTIFICATION(), "0");//读取最新消息ID
		accinfo.setINFOID(infoID);

		// Without a saved start date, the epoch is formatted in the device time zone, for example
		// as 19700101 in UTC.
		String startDate = sp.getString(HBApplication.getTAG_STARTDATE(), new SimpleDateFormat("yyyyMMdd").format(new Date(0)));
		accinfo.setSTARTDATE(startDate);
		accinfo.setVERSIONID(String.valueOf(ConfigUtil.getVersionCode(this)));
		final String reqParam = gson.toJson(accinfo);
		start = new Date().getTime();
		AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "queryAccInfo_url"), reqParam, new HttpCallBack<AccInfoRsp>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, AccInfoRsp response) {
				if ("AAAAAAA".equals(response.getRETCODE())) {
					UserInfo info = new UserInfo();
					info.setACCID(response.getACCID());
					info.setCERTNO(response.getCERTNO());
					info.setCERTTYPEID(response.getCERTTYPEID());
					info.setCERTTYPENAME(response.getCERTTYPENAME());
					info.setSEX(response.getSEX());
					info.setMOBILE(response.getMOBILE());
					info.setACCNAME(response.getACCNAME());
					info.setNICKNAME(response.getNICKNAME());
					info.setACCSTATE(response.getACCSTATE());
					info.setACCCODE(response.getACCCODE());
					info.setINFONUM(response.getINFONUM());
					String newinfo = response.getINFONUM();
					String oldinfo = sp.getString(HBApplication.getTAG_NOTICENUM(), "0");
					// INFONUM is compared as text with the last stored count. For example, stored
					// 3 and received 5 sets the notice flag to true and stores 5; receiving 5
					// again on a later launch sets the flag to false.
					if (!newinfo.equals(oldinfo)) {
						sp.edit().putString(HBApplication.getTAG_NOTICEFLAG(), "true").apply();
						sp.edit().putString(HBApplication.getTAG_NOTICENUM(), newinfo).apply();
					} else {
						sp.edit().putString(HBApplication.getTAG_NOTICEFLAG(), "false").apply();
					}

					// 检测是否切换了用户
					String acc = SharedPreferencesUtil.getAccId();
					// A stored account id that differs from the response means a different
					// account. Then a non-empty NEWAPPNUM is parsed as an int: above 0 calls
					// setisBadgeView(true), otherwise setisShowBud(false), and a null or empty
					// value changes neither. The same account always calls setisShowBud(false).
					if (!acc.equals(response.getACCID())) {
						String flag = response.getNEWAPPNUM();
						if (flag != null && !flag.equals("")) {
							int newFlag = Integer.parseInt(flag);
							if (newFlag > 0) {
								SharedPreferencesUtil.setisBadgeView(true);
							} else {
								SharedPreferencesUtil.setisShowBud(false);
							}
						}

					} else {
						SharedPreferencesUtil.setisShowBud(false);
					}
					// The id is stored after the comparison, so the next launch compares against
					// this account.
					SharedPreferencesUtil.setAccId(response.getACCID());
					info.setNEWAPPNUM(response.getNEWAPPNUM());

					info.setAPPVERSIONFILE(response.getAPPVERSIONFILE());
					info.setVERSIONNAME(response.getVERSIONNAME());
					info.setFILELENGTH(response.getFILELENGTH());
					info.setFILENAME(response.getFILENAME());
					HBApplication.setUserInfo(info);					
					String picName = response.getPHOTOPATH();
					// Only the file name after the last slash is kept, so a/b/p.jpg becomes p.jpg.
					// A path with no slash is kept whole, because lastIndexOf returns -1.
					picName = picName.substring(picName.lastIndexOf('/') + 1);
					info.setPHOTOPATH(picName);
					Gson gson = new Gson();
					String users = gson.toJson(info);
					// This cached JSON is what onFailure falls back to when the server cannot be
					// reached.
					sp.edit().putString("USER_INFO", users).apply();
					switchMain();
				} else {
					// A message mapped for the code takes precedence. CAM0001 and CM00000 are
					// checked only when no mapped text exists; any other code goes to login too.
					String errorText = SharedPreferencesUtil.getErrorCode(response.getRETCODE());
					if (!TextUtils.isEmpty(errorText)) {
						ToastUtil.showToast(LaunchActivity.this, SharedPreferencesUtil.getErrorCode(response.getRETCODE()), Toast.LENGTH_SHORT);
						startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
						finish();
					} else if ("CAM0001".equals(response.getRETCODE())) {
						ToastUtil.showToast(LaunchActivity.this, getString(R.string.lable_relogin), Toast.LENGTH_SHORT);
						startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
						finish();
					} else if ("CM00000".equals(response.getRETCODE())) {
						ToastUtil.showToast(LaunchActivity.this, getString(R.string.lable_sys_error), Toast.LENGTH_SHORT);
						startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
						finish();
					} else {
						ToastUtil.showToast(LaunchActivity.this, getString(R.string.login_fail_toast), Toast.LENGTH_SHORT);
						startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
						finish();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, AccInfoRsp errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				ToastUtil.showToast(LaunchActivity.this, R.string.server_connection_failed, Toast.LENGTH_SHORT);
				// With no cached USER_INFO the user must log in; otherwise the cached user is
				// restored and the main screen opens.
				String users = PreferenceManager.getDefaultSharedPreferences(LaunchActivity.this).getString("USER_INFO", "");
				if (users.equals("")) {
					switchLogin();
					return;
				}
				Gson gson = new Gson();
				UserInfo info = gson.fromJson(users, UserInfo.class);
				HBApplication.setUserInfo(info);
				switchMain();
			}
		});
	}
	private void switchMain() {
		// Waits SHOW_TIME_MIN, calls DBContents.getInstance(), then opens MainActivity and
		// finishes with a fade; end records when this step was reached.
		end = new Date().getTime();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DBContents.getInstance();
				startActivity(new Intent(LaunchActivity.this, MainActivity.class));
				LaunchActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		}, SHOW_TIME_MIN);
	}
	private void switchLogin() {
		// avoid finish opening page too fast
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The intent is built from the application context, and the splash activity then
				// finishes, so back does not return to it.
				startActivity(new Intent(getApplication(), LoginActivity.class));
				LaunchActivity.this.finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		}, SHOW_TIME_MIN);
	}
	/**
	 * Main-thread handler that only forbitPermissons uses, to schedule runnable.
	 */
	private Handler HandlerStop = new Handler();
	/**
	 * Ends the app by killing its own process, with System.exit as a further step.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			try {
				Process.killProcess(Process.myPid());
				System.exit(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
