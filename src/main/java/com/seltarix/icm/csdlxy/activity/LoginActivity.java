/*
 * Lets the user sign in with an account name and password, then loads the account profile and
 * opens MainActivity. A tap on the login button validates both fields and checks the
 * READ_PHONE_STATE permission. On a grant, control runs setLoginData, then login, then
 * checkLoginResult, then getUserInfo, then switchMain. The fields name and pwd carry the validated
 * input from onClick to setLoginData, which can run later, after the permission prompt. The login
 * button stays disabled while a request is in flight, and every failure path turns it back on.
 * Login results are kept both in the default SharedPreferences and in static HBApplication
 * setters, and getUserInfo reads its account and organization ids back from those preferences.
 */
package com.seltarix.icm.csdlxy.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.control.SystemBarTintManager;
import com.seltarix.icm.csdlxy.entity.req.AccInfoReq;
import com.seltarix.icm.csdlxy.entity.req.CardListInfoReq;
import com.seltarix.icm.csdlxy.entity.req.LoginReq;
import com.seltarix.icm.csdlxy.entity.resp.AccInfoRsp;
import com.seltarix.icm.csdlxy.entity.resp.CardListInfoRsp;
import com.seltarix.icm.csdlxy.entity.resp.LoginRsp;
import com.seltarix.icm.csdlxy.sm.GwUtil;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.InternetUtil;
import com.seltarix.icm.csdlxy.util.PermissionAbstractUtils;
import com.seltarix.icm.csdlxy.util.PermissionsUtils;
import com.seltarix.icm.csdlxy.util.PhoneInfo;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.hcelib.activity.database.DBContents;
import com.seltarix.icm.push.DeviceService;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能说明：登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Account field. onCreate and onNewIntent prefill it from the "MOBILE" preference, which
     * checkLoginResult overwrites after a successful login.
     */
    private TextView m_tvLoginName;
    private EditText m_etLoginPwd;
    private Button m_btnLogin;
    /**
     * Shows or masks the password; its listener is attached in initView.
     */
    private ToggleButton m_btnShowPassword;
    /**
     * Default SharedPreferences; several methods reassign it, always to the same default instance.
     */
    private SharedPreferences preferences;

    /**
     * Starts as "no" and is only set to "yes" by loadData; switchMain stores whatever value it
     * holds at that moment.
     */
    private String isHaveThird = "no";
    /**
     * name and pwd are captured in onClick after validation and read by setLoginData, which may
     * run asynchronously once the permission result arrives.
     */
    private String name = "";
    private String pwd = "";
    /**
     * Progress dialog shown by login; the response callbacks only hide it, and it is dismissed in
     * onDestroy.
     */
    private ICMProgressDialog m_pDialog;

	/**
	 * Permission callback: a grant continues into setLoginData, and a denial re-enables the login
	 * button and asks the user to open the permission.
	 */
	PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult() {

		@Override
	    public void passPermissons() {

			setLoginData();
	    }


	    @Override
	    public void forbitPermissons() {

	    	m_btnLogin.setEnabled(true);
			ToastUtil.showToast(LoginActivity.this,getString(R.string.lable_open_permission),
	    		Toast.LENGTH_SHORT);
	    }

	};
	

	public void hgeu() {

	}


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent pullServiceIntent = new Intent(this, DeviceService.class);
        // stopService has no effect if DeviceService is not running, so this is harmless on a
        // fresh start.
        stopService(pullServiceIntent);

        m_btnLogin = (Button) this.findViewById(R.id.login_btn);
        m_btnLogin.setOnClickListener(this);

        TextView loginForget = (TextView) this.findViewById(R.id.login_forget);
        loginForget.setOnClickListener(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
        // The empty default leaves the account field blank until a login has stored a mobile
        // number.
        String mobile = preferences.getString("MOBILE", "");

        m_tvLoginName = (TextView) this.findViewById(R.id.login_name);
        m_tvLoginName.setText(mobile);
        m_etLoginPwd = (EditText) this.findViewById(R.id.login_pwd);

        TextView regist = (TextView) this.findViewById(R.id.fast_reg);
        regist.setOnClickListener(this);

        m_btnShowPassword = (ToggleButton) this.findViewById(R.id.isShowPassword);

        m_pDialog = new ICMProgressDialog(this);
        m_pDialog.setTitle(R.string.progress_dialog_login);

        // The translucent status bar and its tint are applied only on API 19 and above; older
        // devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.color_bg_gray);
        }

        // Pins the password field to the default typeface when the screen is built.
        m_etLoginPwd.setTypeface(Typeface.DEFAULT);

        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the new one, then refreshes the account
        // field, because a reused instance skips onCreate.
        setIntent(intent);
        
        String mobile = preferences.getString("MOBILE", "");

        m_tvLoginName.setText(mobile);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Cancels any pending toast so it does not keep showing after the screen leaves the
        // foreground.
        ToastUtil.cancelToast();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Response callbacks only hide the dialog, so it is dismissed here to release its window
        // with the activity.
        if (m_pDialog != null) {
            m_pDialog.dismiss();
        }
    }

    protected void initView() {
        // Checked switches the field to a visible-password input type, unchecked back to a masked
        // one; each branch puts the cursor back at the end of the text after the type change.
        m_btnShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    m_etLoginPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    m_etLoginPwd.setSelection(m_etLoginPwd.getText().length());
                } else {
                    m_etLoginPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    m_etLoginPwd.setSelection(m_etLoginPwd.getText().length());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_forget:
                Intent intent = new Intent(this, ResetPwdStep1Activity.class);
                startActivity(intent);
                break;
            case R.id.fast_reg:
                switchToRegister();
                break;
            case R.id.login_btn:
                // Without a network the tap only shows a toast; the button is never disabled on
                // this path.
                if (!InternetUtil.isNetWorking(this)) {
                    ToastUtil.showToast(this, R.string.net_error);
                } else {
                	// Disabling the button before validation stops a second tap from starting
                	// another request; each early return below re-enables it.
                	m_btnLogin.setEnabled(false);
                    name = m_tvLoginName.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        ToastUtil.showToast(this, R.string.error_empty_account);
                        m_tvLoginName.requestFocus();
                        m_btnLogin.setEnabled(true);
                        return;
                    } else if (!name.matches("^[\\da-zA-Z]+$")) {
                        ToastUtil.showToast(this, R.string.error_wrong_account);
                        m_tvLoginName.requestFocus();
                        m_btnLogin.setEnabled(true);
                        return;
                    }

                    // The password is trimmed, so leading and trailing spaces are dropped both
                    // before the empty check and before encoding.
                    pwd = m_etLoginPwd.getText().toString().trim();
                    if (TextUtils.isEmpty(pwd)) {
                        ToastUtil.showToast(this, R.string.error_empty_pwd);
                        m_etLoginPwd.requestFocus();
                        m_btnLogin.setEnabled(true);
                        return;
                    }
                    
                    // Login continues only through this callback: PassPermissons calls
                    // setLoginData, and ForbitPermissons re-enables the button and shows a hint.
                    String[] permissionsPhoneState = new String[]{Manifest.permission.READ_PHONE_STATE};
                    PermissionsUtils.getInstance().chekPermissions(this,
                    		permissionsPhoneState,new PermissionAbstractUtils() {
						
							@Override
							public void PassPermissons() {
								setLoginData();
								
							}
							
							@Override
							public void ForbitPermissons() {
								m_btnLogin.setEnabled(true);
							 ToastUtil.showToast(LoginActivity.this,
									 getString(R.string.lable_open_permission), Toast.LENGTH_SHORT);
							}
						});
        
                }
            default:
                break;
        }
    }

    /**
     * Builds the login payload from name and pwd and hands it to login. A name of exactly 11
     * characters gets type "0" and any other length gets "1"; for example, "abc123" (6 characters)
     * gives "1".
     */
    public void setLoginData() {
        String type;
        if (name.length() == 11) {
            type = "0";
        } else {
            type = "1";
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
        // Base64 of the password's default-charset bytes, with NO_WRAP so no line break is added;
        // "abc" becomes "YWJj".
        String enPwd = Base64.encodeToString(pwd.getBytes(), Base64.NO_WRAP);
        LoginReq loginReq = new LoginReq();
        loginReq.setLGNVALUE(name);
        loginReq.setLGNPWD(enPwd);
        loginReq.setLGNTYPE(type);
        loginReq.setORGID("");
        loginReq.setLibID(SharedPreferencesUtil.takeLIBid());
        // Device values are read here, after the permission check has passed.
        PhoneInfo device = new PhoneInfo(this);
        loginReq.setMacAddress(device.getMACAddress());
        loginReq.setImei(device.getDeviceId());
        loginReq.setAppName(device.getAPPName());
        // Hides the keyboard for both inputs before the progress dialog appears.
        hideSoftInput(new View[]{m_tvLoginName, m_etLoginPwd});

		// This map, not loginReq, is what gets sent. GwUtil.packageEncNew combines it with the
		// login_url path, and the resulting string is posted as the body by login.
		Map<String,String> loginParams = new HashMap<String, String>();
		loginParams.put("LGNVALUE", name);
		loginParams.put("LGNPWD", enPwd);
		loginParams.put("LGNTYPE", type);
		loginParams.put("macAddress", device.getMACAddress());
		loginParams.put("imei",device.getDeviceId());
		loginParams.put("appName", device.getAPPName());
		
		String reqParam = GwUtil.packageEncNew(
				ConfigUtil.getPropertiesURL(this, "login_url"), loginParams);

		login(reqParam);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to PermissionsUtils so it can run the callback passed to
        // chekPermissions.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

   	PermissionsUtils.getInstance().onRequestPermissionsResult(LoginActivity.this,
    			requestCode, permissions, grantResults);
    }
    
    /**
     * Hides the soft keyboard once for each view, using that view's window token.
     */
    private void hideSoftInput(View[] views) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        for (View view : views) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the dialog and posts reqParam to HBApplication.REQURL plus the configured login_url.
     * If checkLoginResult returns true, the dialog stays up while getUserInfo fetches the profile;
     * otherwise it is hidden and the button re-enabled.
     */
    public void login(String reqParam) {
        m_pDialog.show();
        AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "login_url"), reqParam, new HttpCallBack<LoginRsp>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, LoginRsp response) {
            	if(checkLoginResult(response))
            	{
                    getUserInfo(response);            		
            	}else{
                	m_btnLogin.setEnabled(true);
                    if (m_pDialog != null && m_pDialog.isShowing()) {
                        m_pDialog.hide();
                    }
            	}
            }

            // Network or HTTP failure: shows the server-error toast, hides the dialog and
            // re-enables the button.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, LoginRsp errorResponse) {
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                ToastUtil.showToast(LoginActivity.this, R.string.string_server_error);
                if (m_pDialog != null && m_pDialog.isShowing()) {
                    m_pDialog.hide();
                }
                m_btnLogin.setEnabled(true);
            }
        });
    }

    /**
     * Returns true only when RETCODE is "AAAAAAA", ISPASS is not "false", and DEFAULTRESETPWD is
     * null or "1". Along the way it shows toasts, stores the login values, and may open
     * UserUpdatePwdActivity. Every path that returns false re-enables the login button, including
     * a null or empty code.
     */
    public boolean checkLoginResult(LoginRsp userInfoRsp) {
        String code = userInfoRsp.getRETCODE();
        boolean isSuccess = false;

        if (code != null && "AAAAAAA".equals(code)) {
            String ISPASS = userInfoRsp.getISPASS();
            String DEFAULTRESETPWD = userInfoRsp.getDEFAULTRESETPWD();

            // A rejected password. If the server reports that the failure limit was reached, a
            // fixed message is shown; otherwise the message embeds FAILEDNUM and LASTTESTNUM
            // between four string resources.
            if (ISPASS != null && "false".equals(ISPASS)) {
                String GETMAXFAILDNUM = userInfoRsp.getGETMAXFAILDNUM();
                if (GETMAXFAILDNUM != null && "true".equals(GETMAXFAILDNUM)) {
                    String err = this.getString(R.string.error_login_server_failure_3);
                    ToastUtil.showToast(this, err);
                } else {
                    String LASTTESTNUM = userInfoRsp.getLASTTESTNUM();
                    String FAILEDNUM = userInfoRsp.getFAILEDNUM();

                    String err = this.getString(R.string.error_login_server_failure_1) + FAILEDNUM + this.getString(R.string.error_login_server_failure_1_1) +
                            this.getString(R.string.error_login_server_failure_1_2) + LASTTESTNUM + this.getString(R.string.error_login_server_failure_1_3);

                    ToastUtil.showToast(this, err);
                }
                m_btnLogin.setEnabled(true);

            } else {
                // Each key is written with its own apply. getUserInfo reads DEFAULT_ACCID and
                // DEFAULT_ORGID back when building its request, and onCreate and onNewIntent read
                // MOBILE.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                preferences.edit().putString("DEFAULT_ACCID", userInfoRsp.getACCID()).apply();
                preferences.edit().putString("MOBILE", userInfoRsp.getMOBILE()).apply();
                preferences.edit().putString("DEFAULT_ORGID", userInfoRsp.getORGID()).apply();
                preferences.edit().putString("DEFAULT_ORG_NAME", userInfoRsp.getORGNAME()).apply();
                preferences.edit().putString("DEFAULT_ORG_OFF_AID", userInfoRsp.getAPPIDOF()).apply();
                preferences.edit().putString("DEFAULT_ORG_OL_AID",userInfoRsp.getAPPIDOL()).apply();
                preferences.edit().putString("TOKEN",userInfoRsp.getToken()).apply();
                
                // This local shadows the pwd field. It re-reads the input and encodes it the same
                // way as setLoginData, so the password screen receives the same LGNPWD value that
                // was sent.
                String pwd = m_etLoginPwd.getText().toString().trim();
                HBApplication.setToken(userInfoRsp.getToken());
                HBApplication.setMOBILENO(userInfoRsp.getMOBILE());
                HBApplication.setAccId(userInfoRsp.getACCID());
                HBApplication.setOrgName(userInfoRsp.getORGNAME());
                HBApplication.setOrgOfflineAID(userInfoRsp.getAPPIDOF());
                HBApplication.setOrgOnLineAID(userInfoRsp.getAPPIDOL());
                HBApplication.setOrgId(userInfoRsp.getORGID());
                String enpwd = Base64.encodeToString(pwd.getBytes(), Base64.NO_WRAP);
                //激活之后默认首次修改密码
                if (DEFAULTRESETPWD == null || "1".equals(DEFAULTRESETPWD)) {
                    isSuccess = true;
                } else {
                    Intent intent = new Intent(this, UserUpdatePwdActivity.class);
                    intent.putExtra("LGNPWD", enpwd);
                    startActivity(intent);
                    m_btnLogin.setEnabled(true);
                    isSuccess = false;
                }

            }
        } else if ("HHHHHHH".equals(code)) {
            m_btnLogin.setEnabled(true);
            ToastUtil.showToast(this, R.string.error_login_server_failure);
        } else {
            if (!TextUtils.isEmpty(code)) {
                m_btnLogin.setEnabled(true);

                // A message mapped by SharedPreferencesUtil.getErrorCode takes priority. Only when
                // none exists are CAM0201 to CAM0205 mapped to local strings, with CAM0205 using
                // login_fail_toast_6. Any other unmapped code returns false with no toast.
                String errorCode = SharedPreferencesUtil.getErrorCode(code);
                if (!TextUtils.isEmpty(errorCode)) {
                    ToastUtil.showToast(this, errorCode);
                } else {
                    if ("CAM0201".equals(code)) {
                        m_btnLogin.setEnabled(true);
                        ToastUtil.showToast(this, R.string.login_fail_toast_1);
                        return false;
                    } else if ("CAM0202".equals(code)) {
                        m_btnLogin.setEnabled(true);
                        ToastUtil.showToast(this, R.string.login_fail_toast_2);
                        return false;
                    } else if ("CAM0203".equals(code)) {
                        m_btnLogin.setEnabled(true);
                        ToastUtil.showToast(this, R.string.login_fail_toast_3);
                        return false;
                    } else if ("CAM0204".equals(code)) {
                        m_btnLogin.setEnabled(true);
                        ToastUtil.showToast(this, R.string.login_fail_toast_4);
                        return false;
                    } else if ("CAM0205".equals(code)) {
                        m_btnLogin.setEnabled(true);
                        ToastUtil.showToast(this, R.string.login_fail_toast_6);
                        return false;
                    }
                }
            } else {
                m_btnLogin.setEnabled(true);
                ToastUtil.showToast(this, R.string.login_fail_toast);
                isSuccess = false;
            }
            // Whatever the branch above did, a non-success code ends here as false.
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Second request, made only after checkLoginResult succeeded. It builds an AccInfoReq from the
     * ids that checkLoginResult just stored, plus the latest notification id (default "0") and a
     * start date, and posts it as Gson JSON. On success it fills a UserInfo, derives the page and
     * menu types, stores everything and calls switchMain.
     */
    @SuppressLint("SimpleDateFormat")
	private void getUserInfo(final LoginRsp mLoginRsp) {
        Gson gson = new Gson();
        AccInfoReq req = new AccInfoReq();

        preferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
        req.setACCID(preferences.getString("DEFAULT_ACCID", ""));
        req.setORGID(preferences.getString("DEFAULT_ORGID", ""));

        String latestInfoId = preferences.getString(HBApplication.getTAG_LATEST_NOTIFICATION(), "0");
        req.setINFOID(latestInfoId);

        // With no stored start date, the default is Date(0), the epoch, formatted as yyyyMMdd in
        // the device's time zone.
        String date = preferences.getString(HBApplication.getTAG_STARTDATE(), new SimpleDateFormat("yyyyMMdd").format(new Date(0)));
        req.setSTARTDATE(date);
        req.setVERSIONID(String.valueOf(ConfigUtil.getVersionCode(this)));

        String reqParam = gson.toJson(req);
        AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "queryAccInfo_url"), reqParam, new HttpCallBack<AccInfoRsp>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, AccInfoRsp response) {
                // The dialog from login is hidden first, whatever the response.
                if (m_pDialog != null && m_pDialog.isShowing()) {
                    m_pDialog.hide();
                }
                if ("AAAAAAA".equals(response.getRETCODE())) {
                    // A different account than the one stored sets badge state from NEWAPPNUM:
                    // above 0 enables the badge view, while 0 or below turns the bud off. A null
                    // or empty count leaves both flags as they were, and a non-numeric count makes
                    // parseInt throw NumberFormatException. The same account always turns the bud
                    // off.
                    String accId = SharedPreferencesUtil.getAccId();
                    if (!accId.equals(response.getACCID())) {
                        String num = response.getNEWAPPNUM();
                        if (num != null && !num.equals("")) {
                            int newNum = Integer.parseInt(num);
                            if (newNum > 0) {
                                SharedPreferencesUtil.setisBadgeView(true);
                            } else {
                                SharedPreferencesUtil.setisShowBud(false);
                            }
                        }
                    } else {
                        SharedPreferencesUtil.setisShowBud(false);
                    }

                    SharedPreferencesUtil.setAccId(response.getACCID());
                    UserInfo userInfo = new UserInfo();
                    userInfo.setACCID(response.getACCID());
                    userInfo.setCERTNO(response.getCERTNO());
                    userInfo.setCERTTYPEID(response.getCERTTYPEID());
                    userInfo.setCERTTYPENAME(response.getCERTTYPENAME());
                    userInfo.setSEX(response.getSEX());
                    userInfo.setMOBILE(response.getMOBILE());
                    userInfo.setACCNAME(response.getACCNAME());
                    userInfo.setNICKNAME(response.getNICKNAME());
                    userInfo.setACCSTATE(response.getACCSTATE());
                    userInfo.setACCCODE(response.getACCCODE());
                    userInfo.setINFONUM(response.getINFONUM());
                    userInfo.setUPCERTTYPEID(response.getUPCERTTYPEID());
                    userInfo.setUPCERTNO(response.getUPCERTNO());

                    String ACCOUNTOL = mLoginRsp.getACCOUNTOL();
                    String ACCOUNTCLS1 = mLoginRsp.getACCOUNTCLS1();
                    String ACCOUNTCLS3 = mLoginRsp.getACCOUNTCLS3();
                    String OFFSTATE = mLoginRsp.getOFFSTATE();

                    // Derive the home page type (and menu type) from the account state flags
                    String pageType = "01";
                    // The checks run in order, and later matches override earlier ones. Because
                    // every later block that sets "01" needs ACCOUNTCLS1 "0" or ACCOUNTCLS3 "0",
                    // the results reduce to three cases. "02" comes from ACCOUNTOL "0" with both
                    // CLS flags "1", and OFFSTATE either "0" or "1". "03" comes from OFFSTATE "0",
                    // ACCOUNTOL "1" and both CLS flags "1". Everything else gives "01", including
                    // null flags. For example, OL "1", OFF "0", CLS1 "1", CLS3 "1" gives "03".
                    if ("0".equals(ACCOUNTOL) && "1".equals(OFFSTATE) && "1".equals(ACCOUNTCLS1) && "1".equals(ACCOUNTCLS3)) {
                        pageType = "02";
                    }

                    if ("0".equals(ACCOUNTOL) && "0".equals(OFFSTATE) && "1".equals(ACCOUNTCLS1) && "1".equals(ACCOUNTCLS3)) {
                        pageType = "02";
                    }

                    if ("0".equals(OFFSTATE) && "1".equals(ACCOUNTOL) && "1".equals(ACCOUNTCLS1) && "1".equals(ACCOUNTCLS3)) {
                        pageType = "03";
                    }
                    if ("0".equals(OFFSTATE) && "1".equals(ACCOUNTOL) && "1".equals(ACCOUNTCLS1) && "1".equals(ACCOUNTCLS3)) {
                        pageType = "03";
                    }
                    // The four blocks from here save menu type "02" exactly when ACCOUNTCLS1 is
                    // "0" and ACCOUNTCLS3 is "1", with ACCOUNTOL and OFFSTATE each "0" or "1";
                    // together they cover all four combinations. In every other case this method
                    // never calls saveMenuType, so any earlier stored value stays.
                    if ("0".equals(OFFSTATE) && "0".equals(ACCOUNTOL) && "0".equals(ACCOUNTCLS1)) {
                        if ("1".equals(ACCOUNTCLS3)) {
                            SharedPreferencesUtil.saveMenuType("02");
                        }
                        pageType = "01";
                    }
                    if ("0".equals(ACCOUNTCLS1)) {
                        if ("1".equals(OFFSTATE) && "1".equals(ACCOUNTCLS3) && "1".equals(ACCOUNTOL)) {
                            SharedPreferencesUtil.saveMenuType("02");
                        }
                        pageType = "01";
                    }
                    if ("0".equals(ACCOUNTCLS1) && "0".equals(ACCOUNTOL)) {
                        if ("1".equals(OFFSTATE) && "1".equals(ACCOUNTCLS3)) {
                            SharedPreferencesUtil.saveMenuType("02");
                        }
                        pageType = "01";
                    }

                    if ("0".equals(ACCOUNTCLS1) && "0".equals(OFFSTATE)) {
                        if ("1".equals(ACCOUNTOL) && "1".equals(ACCOUNTCLS3)) {
                            SharedPreferencesUtil.saveMenuType("02");                     
                        }
                        pageType = "01";
                    }
                    if ("0".equals(ACCOUNTCLS1) && "0".equals(ACCOUNTOL) && "0".equals(ACCOUNTCLS3) && "1".equals(OFFSTATE)) {
                        pageType = "01";
                    }

                    if ("0".equals(ACCOUNTOL) && "0".equals(ACCOUNTCLS3) && "1".equals(OFFSTATE) && "1".equals(ACCOUNTCLS1)) {
                        pageType = "01";
                    }
                    if ("0".equals(ACCOUNTOL) && "0".equals(ACCOUNTCLS3) && "0".equals(ACCOUNTCLS1) && "1".equals(OFFSTATE)) {
                        pageType = "01";
                    }
                    if ("0".equals(ACCOUNTCLS3) && "1".equals(ACCOUNTOL) && "1".equals(OFFSTATE) && "1".equals(ACCOUNTCLS1)) {
                        pageType = "01";
                    }
                    if ("0".equals(ACCOUNTCLS3) && "1".equals(ACCOUNTOL) && "1".equals(OFFSTATE) && "1".equals(ACCOUNTCLS1)) {
                        pageType = "01";
                    }

                    if ("0".equals(ACCOUNTCLS3) && "0".equals(ACCOUNTOL) && "1".equals(OFFSTATE) && "1".equals(ACCOUNTCLS1)) {
                        pageType = "01";
                    }
                    if ("0".equals(ACCOUNTCLS3) && "0".equals(ACCOUNTCLS1) && "1".equals(ACCOUNTOL) && "1".equals(OFFSTATE)) {
                        pageType = "01";
                    }


                    // Stored under the "login" file and the "pageType" key.
                    SharedPreferencesUtil.savePageType("login", "pageType", pageType);


                    userInfo.setACCOUNTOL(ACCOUNTOL);
                    userInfo.setACCOUNTCLS1(ACCOUNTCLS1);
                    userInfo.setACCOUNTCLS3(ACCOUNTCLS3);
                    userInfo.setBANKACCOUNT(response.getBANKACCOUNT());
                    userInfo.setBANKIDCARD(response.getBANKIDCARD());
                    userInfo.setSIGNSTATE(response.getSIGNSTATE());
                    userInfo.setBANKNAME(response.getBANKNAME());

                    // infoNum is dereferenced, so the response must carry INFONUM. A count that
                    // differs from the stored one (default "0") raises the notice flag and stores
                    // the new count; an equal count clears the flag.
                    String infoNum = response.getINFONUM();
                    String infoNumLocal = preferences.getString(HBApplication.getTAG_NOTICENUM(), "0");
                    if (!infoNum.equals(infoNumLocal)) {
                        preferences.edit().putString(HBApplication.getTAG_NOTICEFLAG(), "true").apply();
                        preferences.edit().putString(HBApplication.getTAG_NOTICENUM(), infoNum).apply();
                    } else {
                        preferences.edit().putString(HBApplication.getTAG_NOTICEFLAG(), "false").apply();
                    }

                    userInfo.setNEWAPPNUM(response.getNEWAPPNUM());
                    userInfo.setAPPVERSIONFILE(response.getAPPVERSIONFILE());
                    userInfo.setVERSIONNAME(response.getVERSIONNAME());
                    userInfo.setFILELENGTH(response.getFILELENGTH());
                    userInfo.setFILENAME(response.getFILENAME());
                    userInfo.setORGID(response.getORGID());
                    HBApplication.setUserInfo(userInfo);

                    String photoPath = response.getPHOTOPATH();
                    //保存头像地址在本地
                    SharedPreferencesUtil.storagePhotoPath(photoPath);
                    // Keeps only the text after the last '/', so "img/a.jpg" becomes "a.jpg". A
                    // path without '/' gives lastIndexOf -1, plus 1 is 0, so the whole string is
                    // kept. The full path was already stored on the line above.
                    String photoName = photoPath.substring(photoPath.lastIndexOf('/') + 1);
                    userInfo.setPHOTOPATH(photoName);

                    preferences.edit().putString("ACCNAME", userInfo.getACCNAME()).apply();
                    preferences.getString("USER_PIC_NAME", "");
                    // Saved after PHOTOPATH is set, so the stored object holds the file name
                    // rather than the full path.
                    SharedPreferencesUtil.saveObject("login", "UserInfo", userInfo);
                    //退出登录存报文
                    SharedPreferencesUtil.saveLogoutPushMsg("RNS_MSGID_QRC", "logoutPushMsg", "");
                    // The success path ends by leaving this screen.
                    switchMain();

                } else if (!TextUtils.isEmpty(response.getRETCODE())) {
                    String errorCodeMsg = SharedPreferencesUtil.getErrorCode(response.getRETCODE());
                    if (!TextUtils.isEmpty(errorCodeMsg)) {
						ToastUtil.showToast(LoginActivity.this, errorCodeMsg);
					}else if("CAM0001".equals(response.getRETCODE())){
						ToastUtil.showToast(LoginActivity.this, R.string.login_fail_toast_5);
					}
                    m_btnLogin.setEnabled(true);
                } else {
                    ToastUtil.showToast(LoginActivity.this, R.string.error_login_server_failure);
                    m_btnLogin.setEnabled(true);
                }
            }

            // Failure of the profile request leaves the user on this screen with the button
            // re-enabled.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, AccInfoRsp errorResponse) {
                if (m_pDialog != null && m_pDialog.isShowing()) {
                    m_pDialog.hide();
                }
                super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                ToastUtil.showToast(LoginActivity.this, R.string.error_login_server_failure);
                m_btnLogin.setEnabled(true);
            }
        });
    }

    /**
     * Stores isHaveThird, touches the DBContents singleton, opens MainActivity and finishes this
     * activity so Back does not return to the login form.
     */
    private void switchMain() {
        SharedPreferencesUtil.setIsHaveThird(isHaveThird);
        DBContents.getInstance();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Requests the card list for the stored account and organization. isHaveThird becomes "yes" if
     * any card has ACCTOLTYPE "06". Only a success code navigates to MainActivity, the same way
     * switchMain does; other codes and failures leave the screen unchanged.
     */
    private void loadData() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String accid = preferences.getString("DEFAULT_ACCID", "");

        CardListInfoReq req = new CardListInfoReq();
        Gson gson = new Gson();

        req.setACCID(accid);
        req.setORGID(preferences.getString("DEFAULT_ORGID", ""));
        req.setQUERYHCEPARAM(false);

        String reqParam = gson.toJson(req);
        AsyncHttpHelper.getInstance().post(LoginActivity.this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "cardList_url"),
                reqParam, new HttpCallBack<CardListInfoRsp>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, CardListInfoRsp response) {
                        String code = response.getRETCODE();
                        if ("AAAAAAA".equals(code)) {
                            List<CardInfo> cardList = response.getRESLIST();
                            for (int i = 0; i < cardList.size(); i++) {
                                if ("06".equals(cardList.get(i).getACCTOLTYPE())) {
                                    isHaveThird = "yes";
                                }
                            }
                            SharedPreferencesUtil.setIsHaveThird(isHaveThird);
                            DBContents.getInstance();

                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, CardListInfoRsp errorResponse) {
                        super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                    }
                });
    }

    /**
     * Opens registration without finishing, so Back returns to this login screen.
     */
    private void switchToRegister() {
        Intent intent = new Intent(this, RegisterStep1Activity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Time of the last Back press that showed the exit hint. Starting at 0 makes the first press
     * always show the hint.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A Back press more than 2000 ms after the last hint shows the hint again and restarts the
        // window; a press within it exits. For example, presses at t and t+1500 exit, while t+2500
        // shows the hint again. The event is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastUtil.showToast(this, R.string.note_doubleclick_exit);
                exitTime = System.currentTimeMillis();
            } else {
                exitApp();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes the screen, asks ActivityManager to kill the package's background processes, then
     * System.exit(0) ends this process.
     */
    private void exitApp() {
        finish();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        manager.killBackgroundProcesses(getPackageName());
        System.exit(0);
    }
}
