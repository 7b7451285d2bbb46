/*
 * Final step of a password reset: the user enters a new password twice for the mobile number
 * passed in the MOBILE extra. A text watcher keeps the finish button enabled only while both
 * fields have text. The click handler trims, compares and pattern-checks the password,
 * Base64-encodes it, and hands the packaged request to resetPwd. resetPwd posts it behind a
 * progress dialog, and checkResetPwdResult either opens the login screen or shows a message chosen
 * from the return code.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.entity.req.ResetPwdReq;
import com.seltarix.icm.csdlxy.entity.resp.ResetPwdRsp;
import com.seltarix.icm.csdlxy.sm.GwUtil;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

public class ResetPwdStep3Activity extends BaseActivity implements View.OnClickListener {

	private EditText m_etRegPwd;
	private EditText m_etRegConfirmPwd;
	private Button m_btnFinish;
	private String phoneNo;
	private ICMProgressDialog m_pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd_step3);
		// phoneNo is null if the launching intent lacks the MOBILE extra; it is put into the
		// request map as is.
		this.phoneNo = getIntent().getStringExtra("MOBILE");
		initView();
	}

	/**
	 * 控件初始化
	 */
	private void initView() {

		TextView titleText = (TextView) findViewById(R.id.tab_title_text);
		titleText.setText(getResources().getString(R.string.message_reset_pwd));

		m_etRegPwd = (EditText) findViewById(R.id.register_pwd);
		m_etRegConfirmPwd = (EditText) findViewById(R.id.register_check_pwd);
		// One watcher serves both fields, so editing either one re-evaluates the button from the
		// contents of both.
		m_etRegPwd.addTextChangedListener(textWatcher);
		m_etRegConfirmPwd.addTextChangedListener(textWatcher);

		m_btnFinish = (Button) findViewById(R.id.finish_submit);
		// Starts disabled because both fields begin empty; the watcher enables it later.
		m_btnFinish.setEnabled(false);
		m_btnFinish.setOnClickListener(this);
		m_pDialog = new ICMProgressDialog(this);
		m_pDialog.setTitle(R.string.progress_dialog_reset_pwd);
		ImageView btn_back = (ImageView) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(m_pDialog != null){
			// Dismissing here releases the dialog window if a request is still running when the
			// activity goes away; the callbacks only hide it.
			m_pDialog.dismiss();
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Checks the raw, untrimmed text, so whitespace-only input enables the button; onClick
			// trims and rejects that case with the empty-password toast.
			if (!TextUtils.isEmpty(m_etRegPwd.getText().toString()) && !TextUtils.isEmpty(m_etRegConfirmPwd.getText().toString())) {
				m_btnFinish.setEnabled(true);
			} else {
				m_btnFinish.setEnabled(false);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish_submit:
			String pwd = m_etRegPwd.getText().toString().trim();
			String confirmPwd = m_etRegConfirmPwd.getText().toString().trim();

			if (TextUtils.isEmpty(pwd)) {
				ToastUtil.showToast(ResetPwdStep3Activity.this, R.string.error_empty_pwd,Toast.LENGTH_SHORT);
				m_etRegPwd.requestFocus();
				return;
			}

			if (TextUtils.isEmpty(confirmPwd)) {
				ToastUtil.showToast(ResetPwdStep3Activity.this, R.string.error_empty_confirmpwd, Toast.LENGTH_SHORT);
				m_etRegConfirmPwd.requestFocus();
				return;
			}

			// The comparison happens after trimming, so " abc123" and "abc123 " count as equal.
			if (!(pwd.equals(confirmPwd))) {
				ToastUtil.showToast(ResetPwdStep3Activity.this, R.string.error_inconsist_pwd,Toast.LENGTH_SHORT);
				m_etRegPwd.requestFocus();
				return;
			}
			
			//  密码校验形式 限制6~20位字符   字母 数字 特殊字符， 三种至少选两种
			String regular = "^(?![\\d]+$)(?![a-zA-Z]+$)(?![^\\da-zA-Z]+$).{6,20}$";
			// Each lookahead rejects a password made of a single class: all digits, all letters,
			// or all other characters. The password must then be 6 to 20 characters of any kind,
			// so "123456" and "abcdef" fail, while "abc123" and "abc!@#" pass.
			if (!(pwd.matches(regular))) {
				ToastUtil.showToast(ResetPwdStep3Activity.this, R.string.error_regular_pwd, Toast.LENGTH_SHORT);
				m_etRegPwd.requestFocus();
				return;
			}
			
			
			// The password bytes, in the platform default charset, are Base64-encoded without line
			// breaks; the same string goes into the request map as NEWPWD.
			String enpwd = Base64.encodeToString(pwd.getBytes(), Base64.NO_WRAP);
			ResetPwdReq resetPwdReq = new ResetPwdReq();
			resetPwdReq.setNEWPWD(enpwd);
			resetPwdReq.setMOBILE(this.phoneNo);

			Map<String, String> data = new HashMap<String, String>();
			data.put("MOBILE", phoneNo);
			data.put("NEWPWD", enpwd);
			// GwUtil packages the map together with the configured resetPwd_url path, and the
			// resulting string is the body that resetPwd posts.
			String encJson = GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(this,"resetPwd_url"),data);
			
			this.resetPwd(encJson);
			break;

		default:
			break;
		}
	}

	public void resetPwd(String reqParam) {
		this.m_pDialog.show();
		// The endpoint is the base REQURL plus the same configured path used when packaging the
		// request.
		AsyncHttpHelper.getInstance().post(this,HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "resetPwd_url"), reqParam, new HttpCallBack<ResetPwdRsp>(){	
			@Override
			public void onSuccess(int statusCode, Header[] headers,
				String rawJsonResponse, final ResetPwdRsp response) {
				if (ResetPwdStep3Activity.this.m_pDialog != null && ResetPwdStep3Activity.this.m_pDialog.isShowing()) {
					// hide() rather than dismiss() keeps the dialog for reuse on the next submit;
					// onDestroy dismisses it.
					ResetPwdStep3Activity.this.m_pDialog.hide();
				}
				checkResetPwdResult(response);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, String rawJsonData,final ResetPwdRsp errorResponse) {
				// Only the dialog is hidden here; the user stays on this screen with the inputs
				// intact and can submit again.
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				if (ResetPwdStep3Activity.this.m_pDialog != null && ResetPwdStep3Activity.this.m_pDialog.isShowing()) {
					ResetPwdStep3Activity.this.m_pDialog.hide();
				}

			}
		});
	}

	private void checkResetPwdResult(ResetPwdRsp resetPwdRsp) {
		String code = resetPwdRsp.getRETCODE();

		// A code of AAAAAAA is treated as success: the success toast shows, the login screen
		// opens, and this screen closes.
		if ("AAAAAAA".equals(code)) {
			ToastUtil.showToast(ResetPwdStep3Activity.this, R.string.message_reset_pwd_success, Toast.LENGTH_SHORT);
			Intent intent = new Intent(ResetPwdStep3Activity.this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}else if (!TextUtils.isEmpty(code)) {
			// Other non-empty codes look up a message through SharedPreferencesUtil. Only CAM1001
			// has a fallback text when no message is found; any other unknown code, or an empty
			// code, shows nothing.
			String tip = SharedPreferencesUtil.getErrorCode(code);
			if (!TextUtils.isEmpty(tip)) {
				ToastUtil.showToast(ResetPwdStep3Activity.this, tip, Toast.LENGTH_SHORT);
			} else {
				if (code.equals("CAM1001"))
				{
					ToastUtil.showToast(ResetPwdStep3Activity.this, R.string.error_invalid_mobile, Toast.LENGTH_SHORT);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press finishes the activity before the default handling runs; held-key
		// repeats skip the explicit finish.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
