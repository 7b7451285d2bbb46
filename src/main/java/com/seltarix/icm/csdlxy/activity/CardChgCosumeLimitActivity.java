/*
 * Changes a card's single-payment and daily consumption limits, plus the no-password single limit
 * when cardType is "1". onClick validates the fields and opens a PasswordPopupWindow. Once the
 * password is accepted, cardType "1" posts the change at once. Other cards first reach the card
 * through NFC, a Bluetooth terminal, a bracelet or the 云卡 path, chosen by CARDMEDIA. After the
 * server accepts, checkChgResult either finishes or reads the card random, sendRandomforEncrypt
 * gets it encrypted and readCard writes the limits; failures there call rollbackConsumePwd with
 * the limits saved in onCreate. mHandler message codes chain the Bluetooth steps, and the caller
 * gets cardInfo back under RESULT_FIRST_USER.
 */
package com.seltarix.icm.csdlxy.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltarix.icm.blelib.comm.LAwatch.BLEReadCardOperatorImpl;
import com.seltarix.icm.blelib.comm.LAwatch.EmptyCircleOperator;
import com.seltarix.icm.blelib.interfaces.comm.ReadCardOperator;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.bean.CommonInfoReq;
import com.seltarix.icm.csdlxy.bean.DeviceInfo;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.control.SystemBarTintManager;
import com.seltarix.icm.csdlxy.entity.req.CardChgConsumeReq;
import com.seltarix.icm.csdlxy.entity.req.EncryptRandomReq;
import com.seltarix.icm.csdlxy.entity.resp.EncryptRandomRsp;
import com.seltarix.icm.csdlxy.entity.resp.UpdateNickNameRsp;
import com.seltarix.icm.csdlxy.nfc.NFCBaseActivity;
import com.seltarix.icm.csdlxy.sm.GwUtil;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.EnumDeviceType;
import com.seltarix.icm.csdlxy.util.ExitApplication;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.LogUtil;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.StringUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.csdlxy.util.feedback.PublicWay;
import com.seltarix.icm.hcelib.hce.activity.ReadHceCardOperatorImpl;
import com.seltarix.icm.icmlib.BLEwatchOperatorImpl;
import com.seltarix.icm.icmlib.IUKeyInterface_HB;
import com.seltarix.icm.icmlib.ReadCardOperatorImpl;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance drives one change. strLimitOnce, strLimitToday and strLimitOnceNoPwd are set by
 * onClick and read later by the handlers and callbacks, so those must not run before a successful
 * submit.
 */
@SuppressLint({ "InflateParams", "DefaultLocale" })
public class CardChgCosumeLimitActivity extends NFCBaseActivity implements OnClickListener{
	private static final String TAG = "CardChgCosumeLimitActivity";
	// 头部
	private ImageView btn_back;// 返回按钮
	private TextView tv;
	private Button btnSubmit;// 提交按钮
	private LinearLayout singleNoPwd;//在线单笔消费免密限额布局
	// Comes from the "cardInfo" intent extra. Its CARDTYPE, CARDMEDIA, serial and limit fields
	// steer every branch, and it is updated and returned to the caller on completion.
	private CardInfo cardInfo;
	private Context mContext;
	private EditText single_limit_edit;// 单笔限额编辑文本框
	private EditText single_no_pwd_limit_edit;//在线单笔消费免密限额编辑文本框 
	private EditText oneday_limit_edit;// 单日限额编辑文本框
	private View shadowOnline;
	private TextView single_no_pwd_limit;
	
	private String strLimitOnce;// 单笔限额
	private String strLimitOnceNoPwd;//在线单笔消费免密限额 
	private String strLimitToday;// 单日限额
	// "1" selects the path that only changes the server; any other value also needs the physical
	// card or bracelet to be written.
	private String cardType;

	private ICMProgressDialog progressDialog;


	// Set in onCreate only for non-"1" cards whose media is 大卡, 手环 or 云卡; the online path never
	// reads it.
	private ReadCardOperator readCard;

	//蓝牙耗材相关变量和方法
	LinkedList<DeviceInfo> deviceList = new LinkedList<DeviceInfo>();
	// Armed only for the bracelet connect, as a 20 s watchdog. stopTimer clears both fields.
	private Timer timer;
	private TimerTask timerTask;

	private BluetoothAdapter mBluetoothAdapter = null;
	private Dialog Terminaldialog;
	// Looper of the thread that runs the bracelet connect; onDestroy quits it so that thread can
	// end.
	private Looper connectLooper;
	// Last address seen by scanBLECallback; checkChgResult stores it as the bracelet for this
	// card, and the timer task compares it with takeAddress.
	private String address;
	// Bracelet address saved earlier for this org and card serial; empty means any scanned device
	// is accepted.
	private String takeAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
	    setContentView(R.layout.activity_update_card_cosume_limit);		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.status_bar_bg_blue);
		}
		// 初始化
		mContext = this;
		PublicWay.activityList.add(this);
		cardInfo = (CardInfo)getIntent().getSerializableExtra("cardInfo");
		cardType = cardInfo.getCARDTYPE();
		// Captured before the user edits anything so rollbackConsumePwd can restore exactly these
		// values on the server and in cardInfo.
		oldOfflineConsumeLimitDay = cardInfo.getCONSUMESUMLIMIT();
		oldOfflineConsumeLimitOnce = cardInfo.getCONSUMELIMITONCE();
		oldOnlineNoPwdLimit = cardInfo.getCONSUMELIMITNOPWD();
		Log.d(TAG, "=== cardType = " + cardType);
		initView();
		
		// Only offline cards pick a reader here; the implementation chosen by media decides how
		// getCardSerialNo, getRandomNumber and writeCardCosumeLimit reach the card.
		if (!cardType.equals("1")) {
			String cardMedia = cardInfo.getCARDMEDIA();
			if(cardMedia.equals("大卡")){
				readCard = new ReadCardOperatorImpl(mContext);
				// Only the 大卡 media installs NFChandler, so card-found messages are handled for
				// that media alone.
				initReaderCardHandler();
			}else if(cardMedia.equals("手环")){  //蓝牙手环
				readCard = new BLEReadCardOperatorImpl(mContext);
			}else if(cardMedia.equals("云卡")){
				readCard = new ReadHceCardOperatorImpl(mContext);
			}
		}
		
		// One dialog is reused for the whole flow; callers change its title between connecting and
		// updating before showing it.
		progressDialog = new ICMProgressDialog(mContext, mContext.getText(R.string.updating_consume_limit).toString());
	}
	// OR sets and AND-NOT clears only the translucent status flag, leaving the window's other
	// flags as they were.
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	// The terminal card keeps a reader connection and the bracelet keeps a scan and BLE resources;
	// each is released here according to the card media, as are the bracelet timer, the
	// full-screen dialog and the bracelet connect thread.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		stopTimer();
		if (Terminaldialog != null) {
			Terminaldialog.dismiss();
		}
		if (connectLooper != null) {
			connectLooper.quit();
		}

		String cardMedia = cardInfo.getCARDMEDIA();
		if (!cardType.equals("1") && "大卡".equals(cardMedia)) {
			HBApplication.mIcmLib.disConnect();
		}else if("手环".equals(cardMedia)){
			BLEwatchOperatorImpl.getInstance(mContext).stopScanBLE();
			BLEwatchOperatorImpl.getInstance(mContext).release();
		}
	}

	// Must run after cardInfo and cardType are set in onCreate, since it prefills from cardInfo
	// and hides the no-password row for cards other than "1".
	protected void initView() {
		btn_back = (ImageView)findViewById(R.id.header_white_btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		tv = (TextView)findViewById(R.id.header_white_title);
		tv.setText(getString(R.string.lable_consume));
		
		btnSubmit = (Button)findViewById(R.id.btn_confirm);
		btnSubmit.setOnClickListener(this);
		
		single_no_pwd_limit = (TextView)findViewById(R.id.single_no_pwd_limit);
		single_no_pwd_limit_edit = (EditText)findViewById(R.id.single_no_pwd_limit_edit);
		
		//显示卡片原有信息
		if(cardInfo.getCONSUMELIMITNOPWD()!=null&&!"".equals(cardInfo.getCONSUMELIMITNOPWD())){
			single_no_pwd_limit_edit.setText(StringUtil.convertString(cardInfo.getCONSUMELIMITNOPWD()));
		}
		
		shadowOnline = findViewById(R.id.shadowOnline);
		singleNoPwd = (LinearLayout)findViewById(R.id.singleNoPwd);
		
		if(!cardType.equals("1")){
			singleNoPwd.setVisibility(View.GONE);
			single_no_pwd_limit.setVisibility(View.GONE);
			single_no_pwd_limit_edit.setVisibility(View.GONE);
			shadowOnline.setVisibility(View.GONE);
		}
		
		single_limit_edit = (EditText)findViewById(R.id.single_limit_edit);
		if(cardInfo.getCONSUMELIMITONCE()!=null&&!"".equals(cardInfo.getCONSUMELIMITONCE())){
			single_limit_edit.setText(StringUtil.convertString(cardInfo.getCONSUMELIMITONCE()));
			// Puts the cursor after the prefilled text so typing appends rather than inserts at
			// the start.
			single_limit_edit.setSelection(single_limit_edit.getText().toString().length());
		}
		
		oneday_limit_edit = (EditText)findViewById(R.id.oneday_limit_edit);
		if(cardInfo.getCONSUMESUMLIMIT()!=null&&!"".equals(cardInfo.getCONSUMESUMLIMIT())){
			oneday_limit_edit.setText(StringUtil.convertString(cardInfo.getCONSUMESUMLIMIT()));
			oneday_limit_edit.setSelection(oneday_limit_edit.getText().toString().length());
		}
	}

	// Safe to call repeatedly: both fields are nulled, so a second call does nothing. The timer
	// task calls it on itself before acting, and onDestroy calls it too.
	private void stopTimer() {
		LogUtil.e("wz","销毁timer");
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
	}


	// Submit runs the checks in a fixed order and stops at the first failure with a toast and
	// focus on that field; nothing is sent until all pass.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:			
			strLimitOnce = single_limit_edit.getText().toString().trim();
			if (TextUtils.isEmpty(strLimitOnce)) {
				ToastUtil.showToast(this, R.string.error_single_limit, Toast.LENGTH_SHORT);
				single_limit_edit.requestFocus();
				break;
			} else if (!strLimitOnce.matches("^[0-9]{1,20}(\\.{0,1}[0-9]{1,2})?$")
					) {
				ToastUtil.showToast(this,R.string.only_single_limit_decimal, Toast.LENGTH_SHORT);
				single_limit_edit.requestFocus();
				break;
			}else if (Float.valueOf(strLimitOnce) > 100000){
				ToastUtil.showToast(this,R.string.only_single_limit, Toast.LENGTH_SHORT);
				single_limit_edit.requestFocus();
				break;
			}
			strLimitToday = oneday_limit_edit.getText().toString().trim();
			if (TextUtils.isEmpty(strLimitToday)) {
				ToastUtil.showToast(this, R.string.error_oneday_limit, Toast.LENGTH_SHORT);
				oneday_limit_edit.requestFocus();
				break;
			} else if (!strLimitToday.matches("^[0-9]{1,20}(\\.{0,1}[0-9]{1,2})?$")
					) {
				ToastUtil.showToast(this,R.string.only_oneday_limit_decimal, Toast.LENGTH_SHORT);
				oneday_limit_edit.requestFocus();
				break;
			}else if (Float.valueOf(strLimitToday) > 100000){
				ToastUtil.showToast(this,R.string.only_oneday_limit, Toast.LENGTH_SHORT);
				oneday_limit_edit.requestFocus();
				break;
			}
			// The daily limit may equal but not be below the single limit: single 50 with daily 20
			// is rejected, 50 with 50 passes.
			if(Float.valueOf(strLimitToday) < Float.valueOf(strLimitOnce)) {
				ToastUtil.showToast(this,R.string.single_greater_oneday, Toast.LENGTH_SHORT);
				single_limit_edit.requestFocus();
				break;
			}
			
			// The no-password limit is checked only for cardType "1"; for other cards
			// strLimitOnceNoPwd is not taken from the field here.
			if(cardType.equals("1")){//在线校验
				strLimitOnceNoPwd= single_no_pwd_limit_edit.getText().toString().trim();
				if(TextUtils.isEmpty(strLimitOnceNoPwd)){
					ToastUtil.showToast(this, R.string.error_online_nopwd_limit, Toast.LENGTH_SHORT);
					single_no_pwd_limit_edit.requestFocus();
					break;
				}else if (!strLimitOnceNoPwd.matches("^[0-9]{1,20}(\\.{0,1}[0-9]{1,2})?$")){
					ToastUtil.showToast(this,R.string.only_online_nopwd_limit_decimal, Toast.LENGTH_SHORT);
					single_no_pwd_limit_edit.requestFocus();
					break;
				}else if (Float.valueOf(strLimitOnceNoPwd) > 100000){
					ToastUtil.showToast(this,R.string.only_online_nopwd_limit, Toast.LENGTH_SHORT);
					single_no_pwd_limit_edit.requestFocus();
					break;
				}
			}
			hideKeyboard();
			// The popup checks the password for this card; only a true result continues, and in
			// every case the popup is dismissed first.
			passWindow = new PasswordPopupWindow((Activity)mContext, cardInfo, new PasswordPopupWindow.PwdVerifyCallback() {
				@Override
				public void onResult(boolean isResult, CardInfo cardInfo,String pwd) {
					passWindow.dismiss();
					if(isResult){
						if (!cardType.equals("1")) {
							String cardMedia = cardInfo.getCARDMEDIA();
							if(cardMedia.equals("大卡")){
								// For 大卡, the device decides the link: NFC waits for a tap, a
								// terminal goes through showTerminalDialog, and other devices get
								// a result screen telling the user to use a terminal.
								EnumDeviceType type = getSupportDeviceType();
								switch(type){
									case isNFC:	
										showNFCdialog();							
										nfcDialogShown = true;
										break;
									case isDevice:
										showTerminalDialog();
										break;
									case isNotNFCDevice:
										startActivity(OperationResultActivity.getIntent(mContext, "消费限额修改", false, "当前设备不支持NFC，请启用支付终端，并使用支付终端连接卡片"));
										break;
								}
							}else if(cardMedia.equals("手环")){
								// Message 1 shows the bracelet dialog on the handler's thread; the
								// actual connect starts from that dialog's button.
								Message msg = new Message();
								msg.what=1;
								mHandler.sendMessage(msg);
							}else if(cardMedia.equals("云卡")){
								// The 云卡 path needs no reader link, so the dialog only shows
								// progress while the change is posted immediately.
								showHCEDialog();
								CardChgConsumeReq chgCosumeReq = new CardChgConsumeReq();
								EmptyCircleOperator eco =new EmptyCircleOperator(mContext);
								chgCosumeReq = eco.getChgCosumeJson(chgCosumeReq, cardInfo.getCARDNO(), HBApplication.getOrgId(), strLimitOnce, strLimitOnceNoPwd, strLimitToday,cardInfo.getACCTTYPE());
								hideSoftInput(new View[]{single_limit_edit, oneday_limit_edit });
								// The request bean goes through Gson to JSON and back into a
								// String map, the shape GwUtil.packageEncNew takes with the
								// configured URL key.
								chgCardCosumeLimit(GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(mContext, "update_consume_limit_url"),
										new Gson().<Map<String, String>>fromJson(new Gson().toJson(chgCosumeReq), new TypeToken<Map<String, String>>() {}.getType())));
							}
							
						} else {
							// Online changes send HBApplication.getAccId() in the card number slot
							// rather than cardInfo's CARDNO.
							CardChgConsumeReq chgCosumeReq = new CardChgConsumeReq();
							EmptyCircleOperator eco =new EmptyCircleOperator(mContext);
							chgCosumeReq = eco.getChgCosumeJson(chgCosumeReq, HBApplication.getAccId(), HBApplication.getOrgId(), strLimitOnce, strLimitOnceNoPwd, strLimitToday,cardInfo.getACCTTYPE());
							
							//账户类型为06或07时，请求中的账户类型改用卡片的在线账户类型
							if("06".equals(cardInfo.getACCTOLTYPE())||"07".equals(cardInfo.getACCTOLTYPE())){
								chgCosumeReq.setACCTTYPE(cardInfo.getACCTOLTYPE());
							}
							
							// The map carries exactly the six request fields, including any
							// ACCTTYPE replacement made just above.
							Map<String,String> data = new HashMap<String,String>();
							data.put("CARDNO", chgCosumeReq.getCARDNO());
							data.put("ORGID", chgCosumeReq.getORGID());
							data.put("LIMITONCE", chgCosumeReq.getLIMITONCE());
							data.put("LIMITTODAY", chgCosumeReq.getLIMITTODAY());
							data.put("LIMITONCENOPWD", chgCosumeReq.getLIMITONCENOPWD());
							data.put("ACCTTYPE", chgCosumeReq.getACCTTYPE());
							String encJson = GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(CardChgCosumeLimitActivity.this, "update_consume_limit_url"), data);
							hideSoftInput(new View[]{single_limit_edit, oneday_limit_edit });
							chgCardCosumeLimit(encJson);
						}						
					}
				}
			});	
			// The popup is anchored to the bottom centre of this screen's root layout.
			passWindow.showAtLocation((View) ((Activity) mContext).findViewById(R.id.LinearLayout_update_card_cosume_limit),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.header_white_btn_back:
			finish();
			break;
	
		}
	}
	
	// Hides the keyboard of whichever view has focus; nothing happens when no view is focused.
	public void hideKeyboard() {  
	        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
	          if(   getCurrentFocus()!=null &&getCurrentFocus().getWindowToken()!=null){
	  	                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	  	   
	  	                  if(imm.isActive() && imm!=null  &&getCurrentFocus().getWindowToken()!=null){
	                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
	                }  
	          }  
	    }  
	
	// Shared by every path that sends new limits. onSuccess hands the response to checkChgResult.
	// onFailure hides the progress dialog and, for offline cards, drops the reader connection.
	public void chgCardCosumeLimit(String reqParam) {	
		progressDialog.setTitle(R.string.updating_consume_limit);
		progressDialog.show();
		String url = HBApplication.REQURL+ConfigUtil.getPropertiesURL(CardChgCosumeLimitActivity.this, "update_consume_limit_url");
		AsyncHttpHelper.getInstance().post(CardChgCosumeLimitActivity.this, url, reqParam, new HttpCallBack<UpdateNickNameRsp>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonData, UpdateNickNameRsp response) {
					checkChgResult(response);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, UpdateNickNameRsp errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData,errorResponse);
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.hide();
				}
				if(!cardType.equals("1")){
					HBApplication.mIcmLib.disConnect();
				}
			}
		});	
	}
	
	// Second stage of the change. The code "AAAAAAA" takes the accepted branch; anything else
	// takes the failure branch.
	private void checkChgResult(UpdateNickNameRsp userRsp){
		String code = userRsp.getRETCODE();
		String cardMedia = cardInfo.getCARDMEDIA();
		if("AAAAAAA".equals(code)){
			// Online cards are done once the server accepts: cardInfo takes the edited values via
			// StringUtil.yuanToFen and is returned to the caller.
			if(cardType.equals("1")){
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.hide();
				}
				cardInfo.setCONSUMELIMITONCE(StringUtil.yuanToFen(single_limit_edit.getText().toString().trim()));
				cardInfo.setCONSUMESUMLIMIT(StringUtil.yuanToFen(oneday_limit_edit.getText().toString().trim()));
				cardInfo.setCONSUMELIMITNOPWD(StringUtil.yuanToFen(single_no_pwd_limit_edit.getText().toString().trim()));
				startActivity(OperationResultActivity.getIntent(this, getString(R.string.lable_limit_modify), true, getString(R.string.error_21)));
				Intent intent = new Intent();
				intent.putExtra("cardInfo", cardInfo);
				setResult(Activity.RESULT_FIRST_USER, intent);
				finish();
			}else{
				// Offline cards must now get the new limits onto the card itself, using the org's
				// offline AID to address the card application.
				String AID = HBApplication.getOrgOfflineAID();
				LogUtil.e(TAG, "AID :" + AID);
				//连接蓝牙耗材
				if(cardMedia.equals("手环")){
					// The bracelet needs its APDU link before getCardSerialNo and getRandomNumber
					// below can talk to it.
					BLEwatchOperatorImpl.getInstance(this).connectApdu();
				}
	
				String strSerialNO = cardInfo.getCARDSERIALNO();
				String strUid = readCard.getCardSerialNo(AID);
				// Serials match ignoring case, so "a1b2" and "A1B2" count as the same card; an
				// empty serial on either side counts as a mismatch.
				if (!TextUtils.isEmpty(strSerialNO)&&!TextUtils.isEmpty(strUid)&&strSerialNO.equalsIgnoreCase(strUid)) {
					//存储蓝牙耗材地址
					String orgId = HBApplication.getOrgId();
					// The key is the org ID followed by the card serial, and the value is the
					// scanned address; showBraceletDialog reads it back as takeAddress.
					SharedPreferencesUtil.storageSP(SharedPreferencesUtil.ORGANDCARDNAME, orgId+strUid, address);
					
					String strRandom = readCard.getRandomNumber(AID);
					// The server already holds the new limits, so a missing random triggers
					// rollbackConsumePwd to put the old ones back.
					if(strRandom == null) {
						rollbackConsumePwd();
					}else {
						sendRandomforEncrypt(strRandom, cardInfo.getCARDSERIALNO(),cardInfo.getCARDNO(),cardInfo.getACCTOLTYPE());
					}
				}else {
					// Message 48 shows the read-card error and finishes the activity.
					mHandler.sendEmptyMessage(48);
				}
				
			}

		}else{
			//修改失败
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.hide();
			}
			
			if(!cardType.equals("1")){
				HBApplication.mIcmLib.disConnect();
			}
			
			if(!TextUtils.isEmpty(code)){
				String errorCode = SharedPreferencesUtil.getErrorCode(code);
				if(!TextUtils.isEmpty(errorCode)){
					startActivity(OperationResultActivity.getIntent(mContext, getString(R.string.lable_limit_modify), false, errorCode));
				}
			}else{
				startActivity(OperationResultActivity.getIntent(this, getString(R.string.lable_limit_modify), false, getString(R.string.error_20)));
			}
		}
	}
	
	// Set only when the NFC dialog is shown, so NFChandler ignores card taps that arrive before
	// the password step.
	private boolean nfcDialogShown = false;
	// Full-screen dialog for the Bluetooth terminal; the connect begins only when the start button
	// is pressed.
	private void showTerminalDialog() {
		View terminalDialogView = LayoutInflater.from(this).inflate(R.layout.activity_card_reader, null);
		tvTip = (TextView) terminalDialogView.findViewById(R.id.tv_card_reader_tip);
		ivTip = (ImageView) terminalDialogView.findViewById(R.id.iv_card_reader_tip);
		TextView tvTitle = (TextView) terminalDialogView.findViewById(R.id.header_white_title);
		tvTitle.setText(getString(R.string.lable_consume));
		ImageView btn_back = (ImageView) terminalDialogView.findViewById(R.id.header_white_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ivTip.setImageResource(R.drawable.img_terminal_reader);
		tvTip.setText(R.string.open_terminal_tip);
		
		Button start = (Button) terminalDialogView.findViewById(R.id.btn_card_ready);
		start.setVisibility(View.VISIBLE);
		Terminaldialog = new Dialog(this, R.style.dialog);
		Terminaldialog.setContentView(terminalDialogView);				
		Terminaldialog.show();
		Terminaldialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		start.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Saved terminals are a JSON list under "DEVICE". The first ISDEFAULT entry gives
				// deviceAddress; with none marked, deviceAddress keeps its earlier value.
				String devices = PreferenceManager.getDefaultSharedPreferences(CardChgCosumeLimitActivity.this).getString("DEVICE", "");
				Gson gson = new Gson();				
				progressDialog.setTitle(R.string.connecting_bluetooth_terminal);
				progressDialog.show();
				
				if (devices != null &&!"".equals(devices)) {
					deviceList = gson.fromJson(devices, new TypeToken<LinkedList<DeviceInfo>>(){}.getType());
					for (int i = 0; i < deviceList.size(); i++) {
						DeviceInfo savedDevice = deviceList.get(i);
						if (savedDevice.isISDEFAULT()) {
							deviceAddress = savedDevice.getADDRESS();
							break;
						}
					}
					LogUtil.d(TAG, "=== deviceAddress = " + deviceAddress);
				    // The connect runs off the UI thread and reports through connectCallback. On
				    // success that sends message 2, which posts the change.
				    Thread connectThread = new Thread(){//创建子线程
		                public void run(){//重写run方法
		                	
		                	HBApplication.mIcmLib.connect(mContext, 262144, 10, deviceAddress, new connectCallback());
		               }
		            };
		            connectThread.start();
				}else{
					// With no saved terminals, DeviceChooseActivity is opened with request code
					// 128, and onActivityResult carries on from there.
					getBtAddress();
				}
			
			}
		});
	}


	// Full-screen dialog for the bracelet. Its button starts a scan, and with a stored address
	// also a 20 s watchdog.
	private void showBraceletDialog() {
		View terminalDialogView = LayoutInflater.from(this).inflate(R.layout.activity_card_reader, null);
		tvTip = (TextView) terminalDialogView.findViewById(R.id.tv_card_reader_tip);
		ivTip = (ImageView) terminalDialogView.findViewById(R.id.iv_card_reader_tip);
		TextView tvTitle = (TextView) terminalDialogView.findViewById(R.id.header_white_title);
		tvTitle.setText(getString(R.string.lable_consume));
		ImageView btn_back = (ImageView) terminalDialogView.findViewById(R.id.header_white_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ivTip.setImageResource(R.drawable.img_card_reader_hand);
		tvTip.setText(R.string.open_bracelet_tip);
		
		Button start = (Button) terminalDialogView.findViewById(R.id.btn_card_ready);
		Terminaldialog = new Dialog(this, R.style.dialog);
		Terminaldialog.setContentView(terminalDialogView);			
		Terminaldialog.show();
		Terminaldialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		start.setText(R.string.start_connect_bracelet);
		start.setVisibility(View.VISIBLE);
		start.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// 耗材连接
				//显示正在连接蓝牙手环的对话框
				progressDialog.setTitle(R.string.connecting_bracelet_card);
				progressDialog.show();
				
				//获取wallet+cardserialno
				String orgId = HBApplication.getOrgId();
				String cardserialno = cardInfo.getCARDSERIALNO();
				cardserialno = cardserialno.toUpperCase();
				// The lookup key uses the upper-cased card serial after the org ID.
				takeAddress = SharedPreferencesUtil.takeSP(SharedPreferencesUtil.ORGANDCARDNAME, orgId+cardserialno);
				LogUtil.e("wz","takeAddress :" + takeAddress);
				// The BLE operator is initialised before each scan.
				BLEwatchOperatorImpl.getInstance(mContext).init(mContext);
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

				// Scanning needs an enabled adapter; a device without one, or with Bluetooth off,
				// gets a toast and the activity finishes.
				if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
					BLEwatchOperatorImpl.getInstance(mContext).scanBLE(scanBLECallback, mContext, cardInfo);
					// The watchdog exists only when an address is stored. After 20000 ms, if no
					// scanned address equals takeAddress, it stops the scan, hides progress via
					// message 88 and finishes.
					if (!TextUtils.isEmpty(takeAddress)) {
						timer = new Timer();
						timerTask = new TimerTask() {
							@Override
							public void run() {
								stopTimer();
								if (TextUtils.isEmpty(address) || !address.equals(takeAddress)) {
									BLEwatchOperatorImpl.getInstance(mContext).stopScanBLE();
									//end showProgressDialog
									mHandler.sendEmptyMessage(88);
									ToastUtil.showToast(mContext, R.string.bracelet_connect_failure,
											Toast.LENGTH_SHORT);
									finish();
								}
							}
						};
						timer.schedule(timerTask, 20000L);
					}
				}else{
					ToastUtil.showToast(CardChgCosumeLimitActivity.this, "蓝牙没有开启，请开启本机蓝牙", Toast.LENGTH_SHORT);	
					finish();
				}
				
				
			}					
		});
	}
	
	// Progress-only dialog for the 云卡 path, with no start button wired up.
	private void showHCEDialog() {
		View terminalDialogView = LayoutInflater.from(this).inflate(R.layout.activity_card_reader, null);
		tvTip = (TextView) terminalDialogView.findViewById(R.id.tv_card_reader_tip);
		ivTip = (ImageView) terminalDialogView.findViewById(R.id.iv_card_reader_tip);
		TextView tvTitle = (TextView) terminalDialogView.findViewById(R.id.header_white_title);
		tvTitle.setText(R.string.update_consume_limit);
		ImageView btn_back = (ImageView) terminalDialogView.findViewById(R.id.header_white_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ivTip.setImageResource(R.drawable.img_card_reader_tips);
		tvTip.setText(R.string.updating_consume_limit);
		
		Terminaldialog = new Dialog(this, R.style.dialog);
		Terminaldialog.setContentView(terminalDialogView);				
		Terminaldialog.show();
		Terminaldialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);			
		
	}

	// Hides the soft keyboard for each given view's window.
	public void hideSoftInput(View[] view){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		for (int i = 0; i < view.length; i++) {
			imm.hideSoftInputFromWindow(view[i].getWindowToken(), 0);
		}
	}

	// Handles card-found messages for the NFC path. Once the NFC dialog has been shown, a tapped
	// card with a matching serial sends the change to the server.
	@SuppressLint("HandlerLeak")
	private void initReaderCardHandler(){
		NFChandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive while the activity is finishing are dropped.
				if (!isFinishing()) {
					super.handleMessage(msg);
					switch (msg.what) {
					case MSG_CARD_FOUND:
							if(nfcDialogShown){
							closeNFCdialog();
							CardChgConsumeReq chgCosumeReq = new CardChgConsumeReq();
							EmptyCircleOperator eco =new EmptyCircleOperator(mContext);
							chgCosumeReq = eco.getChgCosumeJson(chgCosumeReq, cardInfo.getCARDNO(), HBApplication.getOrgId(), strLimitOnce, strLimitOnceNoPwd, strLimitToday,cardInfo.getACCTTYPE());
							hideSoftInput(new View[]{single_limit_edit, oneday_limit_edit });
									
							String strSerialNO = cardInfo.getCARDSERIALNO();
							String AID = HBApplication.getOrgOfflineAID();
							String strUid = readCard.getCardSerialNo(AID);
							// Matching card: the change goes to the server, then onto the card. Any
							// other card ends the activity.
							if (!TextUtils.isEmpty(strSerialNO)&&!TextUtils.isEmpty(strUid)&&strSerialNO.equalsIgnoreCase(strUid)) {
								chgCardCosumeLimit(GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(mContext, "update_consume_limit_url"),
										new Gson().<Map<String, String>>fromJson(new Gson().toJson(chgCosumeReq), new TypeToken<Map<String, String>>() {}.getType())));
							}else {
								ToastUtil.showToast(mContext, "读卡失败，请使用正确的卡片,", Toast.LENGTH_SHORT);
								finish();
							}
		
							}//if(nfcDialogShown)
							break;
		
					default:
						break;
					}											
				}				
			};
		};
	}
	
	// Wraps the card random, serial and card number in a CommonInfoReq with url "getEnRandom" and
	// posts it to deposit_url. The server's encrypted random lets readCard write the limits.
	public void sendRandomforEncrypt(String strRandom, String cardSerialNo,String cardNo,String accountType){
		//组装请求参数
		EncryptRandomReq qReq = new EncryptRandomReq();
		EmptyCircleOperator eco =new EmptyCircleOperator(mContext);
		EncryptRandomReq enRandomReqJson = eco.getEnRandomJson(qReq, strRandom, cardSerialNo,cardNo);

		CommonInfoReq comReq = new CommonInfoReq();
		comReq.setParams(enRandomReqJson);
		comReq.setUrl("getEnRandom");
		Gson gson = new Gson();
		String jsonData = gson.toJson(comReq);
		
		//开始请求数据
		AsyncHttpHelper.getInstance().post(mContext,
				HBApplication.REQURL + ConfigUtil.getPropertiesURL(mContext, "deposit_url"),
				jsonData, new HttpCallBack<EncryptRandomRsp>() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String rawJsonData,
							EncryptRandomRsp response) {
						// end showProgressDialog
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.hide();
						}
						// Only code "B0000" carries a usable encrypted random. Any other code
						// disconnects and rolls back the server change.
						if (response.getRspnInfo().getCode()
								.equals("B0000")) {
							String enRandom = response.getEnCardRandom();
							// Only the single and daily limits go to the card; the no-password
							// limit is not written here.
							Boolean bRet = readCard.writeCardCosumeLimit(enRandom, strLimitOnce, strLimitToday);
							// The disconnect is posted to the UI thread and happens after the
							// write above has already returned.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									HBApplication.mIcmLib.disConnect();
									
								}
							});
							// A successful write finishes with the new single and daily values in
							// cardInfo and returns it under RESULT_FIRST_USER.
							if (bRet) {
								startActivity(OperationResultActivity.getIntent(CardChgCosumeLimitActivity.this, getString(R.string.lable_limit_modify), true, getString(R.string.error_21)));
								cardInfo.setCONSUMELIMITONCE(StringUtil.yuanToFen(single_limit_edit.getText().toString().trim()));
								cardInfo.setCONSUMESUMLIMIT(StringUtil.yuanToFen(oneday_limit_edit.getText().toString().trim()));
								Intent intent = new Intent();
								intent.putExtra("cardInfo", cardInfo);
								setResult(Activity.RESULT_FIRST_USER, intent);
								finish();
							} else {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.hide();
								}
								// A failed write leaves the server ahead of the card, so the old
								// limits are sent back.
								rollbackConsumePwd();
							}
						} else {	
							HBApplication.mIcmLib.disConnect();
							rollbackConsumePwd();
						}
						
					}

					// A network failure also disconnects, hides progress and rolls back, so the
					// server and card limits stay the same.
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
						super.onFailure(statusCode, headers, responseBytes, throwable);
						HBApplication.mIcmLib.disConnect();
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.hide();
						}
						rollbackConsumePwd();
					}
				});
	}
	
	// Only request code 128 from getBtAddress is handled. responseCode 1 means a terminal was
	// chosen, and its address comes in the EXTRA_DEVICE_ADDRESS extra.
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		switch (requestCode) {
		case 128:
			if (responseCode == 1) {
				// 获取蓝牙地址
				deviceAddress = data.getExtras().getString(HBApplication.EXTRA_DEVICE_ADDRESS);
				LogUtil.d(TAG, "=== strDevAddress " + deviceAddress);
				
				CardChgConsumeReq chgCosumeReq = new CardChgConsumeReq();
				EmptyCircleOperator eco =new EmptyCircleOperator(mContext);
				chgCosumeReq = eco.getChgCosumeJson(chgCosumeReq, cardInfo.getCARDNO(), HBApplication.getOrgId(), strLimitOnce, strLimitOnceNoPwd, strLimitToday,cardInfo.getACCTTYPE());
				hideSoftInput(new View[]{single_limit_edit, oneday_limit_edit });
				// The chosen terminal is connected as a saved one is; connectCallback goes on with
				// message 2, which sends the change.
				Thread connectThread = new Thread(){
					public void run(){
						HBApplication.mIcmLib.connect(mContext, 262144, 10, deviceAddress, new connectCallback());
					}
				};
				connectThread.start();
			
			}
			break;
		default:
			break;
		}
	}
	
	// Lets the user choose a terminal when none is saved; the choice returns to onActivityResult
	// under request code 128.
	public void getBtAddress(){
		Intent serverIntent = new Intent(this, DeviceChooseActivity.class);
		startActivityForResult(serverIntent, 128);
	}
	
	// These three hold the values captured in onCreate and are read only by rollbackConsumePwd.
	private String oldOfflineConsumeLimitOnce;
	private String oldOfflineConsumeLimitDay;
	private String oldOnlineNoPwdLimit;
	private String deviceAddress;
	private PasswordPopupWindow passWindow;
	// Sends the limits captured in onCreate, through StringUtil.convertString, to the same URL as
	// the change, as plain Gson JSON. Either outcome shows error_22, restores cardInfo's three
	// fields and returns it, so the caller always gets the old values back.
	private void rollbackConsumePwd() {
		CardChgConsumeReq chgCosumeReq = new CardChgConsumeReq();
		EmptyCircleOperator eco =new EmptyCircleOperator(mContext);
		chgCosumeReq = eco.getChgCosumeJson(chgCosumeReq, cardInfo.getCARDNO(), HBApplication.getOrgId(), StringUtil.convertString(oldOfflineConsumeLimitOnce), StringUtil.convertString(oldOnlineNoPwdLimit), StringUtil.convertString(oldOfflineConsumeLimitDay),cardInfo.getACCTTYPE());
		Gson gson = new Gson();
		String reqParam = gson.toJson(chgCosumeReq);
		LogUtil.e(TAG, "修改卡片消费限额上送报文参数" + reqParam);
		String url = HBApplication.REQURL+ConfigUtil.getPropertiesURL(CardChgCosumeLimitActivity.this, "update_consume_limit_url");
		AsyncHttpHelper.getInstance().post(CardChgCosumeLimitActivity.this, url, reqParam, new HttpCallBack<UpdateNickNameRsp>() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonData, UpdateNickNameRsp response) {
				Gson gson = new Gson();
				LogUtil.e("xg", "修改卡片消费限额响应报文response :" + gson.toJson(response));
				startActivity(OperationResultActivity.getIntent(CardChgCosumeLimitActivity.this, getString(R.string.lable_limit_modify), false, getString(R.string.error_22)));
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.hide();
				}
				cardInfo.setCONSUMELIMITONCE(oldOfflineConsumeLimitOnce);
				cardInfo.setCONSUMESUMLIMIT(oldOfflineConsumeLimitDay);
				cardInfo.setCONSUMELIMITNOPWD(oldOnlineNoPwdLimit);
				Intent intent = new Intent();
				intent.putExtra("cardInfo", cardInfo);
				setResult(Activity.RESULT_FIRST_USER, intent);
				finish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, UpdateNickNameRsp errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData,errorResponse);
				
				startActivity(OperationResultActivity.getIntent(CardChgCosumeLimitActivity.this, getString(R.string.lable_limit_modify), false, getString(R.string.error_22)));
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.hide();
				}
				cardInfo.setCONSUMELIMITONCE(oldOfflineConsumeLimitOnce);
				cardInfo.setCONSUMESUMLIMIT(oldOfflineConsumeLimitDay);
				cardInfo.setCONSUMELIMITNOPWD(oldOnlineNoPwdLimit);
				Intent intent = new Intent();
				intent.putExtra("cardInfo", cardInfo);
				setResult(Activity.RESULT_FIRST_USER, intent);
				finish();
			}
		});
	}

	// Shared by the terminal and bracelet connects. Error code 0 sends message 2 to post the
	// change; any other code hides progress with message 88, shows a toast and finishes.
	public class connectCallback implements IUKeyInterface_HB.OnSafeCallback<String> {


		@Override
		public void onResult(final int errorCode, String result) {
			LogUtil.e(TAG, "=== connectCallback errorCode :" + errorCode);
			if (errorCode == 0) {
				ToastUtil.showToast(mContext, "连接成功", Toast.LENGTH_SHORT);
				mHandler.sendEmptyMessage(2);
			} else {
				// end showProgressDialog
				mHandler.sendEmptyMessage(88);
				ToastUtil.showToast(mContext, R.string.bracelet_connect_failure, Toast.LENGTH_SHORT);
				finish();
			}
		}
	}

	// Built on the UI thread as a field, so every message below runs there, including those from
	// the connect and timer threads.
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Message 11 comes from scanBLECallback once address is set, and connects the
				// bracelet at that address.
				case 11:
					Thread connectThread = new Thread() {

						@Override
						public void run() {
							// The connect call runs on a fresh thread, which gets its own message
							// loop here; Looper.loop blocks, keeping the thread alive after
							// connect returns, until onDestroy quits it.
							Looper.prepare();
							connectLooper = Looper.myLooper();
							BLEwatchOperatorImpl.getInstance(mContext).stopScanBLE();
							BLEwatchOperatorImpl.getInstance(mContext).connect(mContext, 262144, 10, address, new connectCallback());
							Looper.loop();
						}
					};
					connectThread.start();
					break;
				case 1:
					showBraceletDialog();//手环型耗材所需的要连接的对话框
					break;
				case 48:
					ToastUtil.showToast(mContext, getResources().getString(R.string.string_readcard_error), Toast.LENGTH_SHORT);
					finish();
					break;
				// Message 2 follows a successful connect. It builds the same encrypted request as
				// the NFC and 云卡 paths, then shows the updating progress while the post is
				// pending.
				case 2:
					CardChgConsumeReq chgCosumeReq = new CardChgConsumeReq();
					EmptyCircleOperator eco =new EmptyCircleOperator(mContext);
					chgCosumeReq = eco.getChgCosumeJson(chgCosumeReq, cardInfo.getCARDNO(), HBApplication.getOrgId(), strLimitOnce, strLimitOnceNoPwd, strLimitToday,cardInfo.getACCTTYPE());
					hideSoftInput(new View[]{single_limit_edit, oneday_limit_edit });
					chgCardCosumeLimit(GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(mContext, "update_consume_limit_url"),
							new Gson().<Map<String, String>>fromJson(new Gson().toJson(chgCosumeReq), new TypeToken<Map<String, String>>() {}.getType())));
					progressDialog.setTitle(R.string.updating_consume_limit);
					progressDialog.show();
					break;
				// Message 88 lets background threads hide the progress dialog on the UI thread.
				case 88: //end showProgressDialog
					if (progressDialog != null && progressDialog.isShowing()) { progressDialog.hide(); }
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 蓝牙扫描结果回调
	 */
	IUKeyInterface_HB.IScanBLECallback scanBLECallback = new IUKeyInterface_HB.IScanBLECallback() {

		@Override
		public void onSuccess(final List<BluetoothDevice> resultList) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.e("wz","找到蓝牙设备");
					// The first matching device, or the first device when no address is stored,
					// posts message 11 and stays in address.
					for(BluetoothDevice device : resultList){
						address=device.getAddress();
						Log.e("wz","address :"+address);
						//连接耗材
						if(address.equals(takeAddress)||TextUtils.isEmpty(takeAddress)){
							//发送连接message
							Message msg=new Message();
							msg.what=11;
							mHandler.sendMessage(msg);
							break;
						}
					}
				}
			});
		}

		@Override
		public void onFailure(int errorCode, String des) {


		}

	};
}
