/*
 * Collects a mobile number and a password typed twice, checks them locally, and sends them with
 * the account id from the previous step to the register service. onClick checks, in order, the
 * mobile format, each password field for emptiness, their equality and then strength, stopping at
 * the first failure with a toast and focus on that field. The field map is packaged by
 * GwUtil.packageEncNew under the same property key that also selects the URL, and a progress
 * dialog covers the call.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.entity.resp.BaseRsp;
import com.seltarix.icm.csdlxy.sm.GwUtil;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

/**
 * Second registration step. It sets the mobile number and login password of the account that
 * step 1 verified (extra "DEFAULT_ACCID"), then opens login.
 */
public class RegisterStep2Activity extends BaseActivity implements View.OnClickListener {
	private EditText m_etMobile, m_etPwd, m_etConfirmPwd;
	private Button m_btnFinish;
	private ICMProgressDialog m_pDialog;
	/**
	 * Account id from the previous step's intent, sent unchanged as ACCID.
	 */
	private String accId;
	/**
	 * Set at submit time, so the success handler saves exactly the number that was sent.
	 */
	private String mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step2);
		accId = getIntent().getStringExtra("DEFAULT_ACCID");

		((TextView) findViewById(R.id.tab_title_text)).setText(R.string.register_title);
		((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		m_etMobile = (EditText) findViewById(R.id.register_mobile);
		m_etPwd = (EditText) findViewById(R.id.register_pwd);
		m_etConfirmPwd = (EditText) findViewById(R.id.register_check_pwd);
		m_etMobile.addTextChangedListener(textWatcher);
		m_etPwd.addTextChangedListener(textWatcher);
		m_etConfirmPwd.addTextChangedListener(textWatcher);

		m_btnFinish = (Button) findViewById(R.id.finish_submit);
		// Starts disabled because all fields are empty; the watcher below turns it on.
		m_btnFinish.setEnabled(false);
		m_btnFinish.setOnClickListener(this);

		m_pDialog = new ICMProgressDialog(this);
		m_pDialog.setTitle(R.string.progress_dialog_register);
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
			// Checks raw, untrimmed text, so fields holding only spaces still enable the button;
			// onClick then trims and rejects them.
			m_btnFinish.setEnabled(!TextUtils.isEmpty(m_etMobile.getText().toString())
					&& !TextUtils.isEmpty(m_etPwd.getText().toString())
					&& !TextUtils.isEmpty(m_etConfirmPwd.getText().toString()));
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed so the dialog's window does not outlive the activity when it closes
		// mid-request.
		if (m_pDialog != null)
			m_pDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish_submit:
			mobile = m_etMobile.getText().toString().trim();
			String pwd = m_etPwd.getText().toString().trim();
			String confirmPwd = m_etConfirmPwd.getText().toString().trim();
			if (TextUtils.isEmpty(mobile)) {
				ToastUtil.showToast(this, R.string.error_empty_mobile, Toast.LENGTH_SHORT);
				m_etMobile.requestFocus();
				return;
			} else if (!mobile.matches("^\\d{11}$")) {
				ToastUtil.showToast(this, R.string.error_wrong_mobile, Toast.LENGTH_SHORT);
				m_etMobile.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(pwd)) {
				ToastUtil.showToast(this, R.string.error_empty_pwd, Toast.LENGTH_SHORT);
				m_etPwd.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(confirmPwd)) {
				ToastUtil.showToast(this, R.string.error_empty_confirmpwd, Toast.LENGTH_SHORT);
				m_etConfirmPwd.requestFocus();
				return;
			}
			if (!pwd.equals(confirmPwd)) {
				ToastUtil.showToast(this, R.string.error_inconsist_pwd, Toast.LENGTH_SHORT);
				m_etPwd.requestFocus();
				return;
			}
			// 密码校验形式 限制6~20位字符 字母 数字 特殊字符， 三种至少选两种
			if (!pwd.matches("^(?![\\d]+$)(?![a-zA-Z]+$)(?![^\\da-zA-Z]+$).{6,20}$")) {
				ToastUtil.showToast(this, R.string.error_regular_pwd, Toast.LENGTH_SHORT);
				m_etPwd.requestFocus();
				return;
			}

			Map<String, String> data = new HashMap<String, String>();
			data.put("ACCID", accId);
			data.put("MOBILE", mobile);
			// Base64 with NO_WRAP of the trimmed password's bytes, the same encoding the card
			// password popup uses.
			data.put("LGNPWD", Base64.encodeToString(pwd.getBytes(), Base64.NO_WRAP));
			register(GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(this, "register_url"), data));
			break;
		default:
			break;
		}
	}

	public void register(String reqParam) {
		m_pDialog.show();
		AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this,
				"register_url"), reqParam, new HttpCallBack<BaseRsp>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseRsp response) {
				if (m_pDialog != null && m_pDialog.isShowing()) {
					m_pDialog.hide();
				}
				// Only a parsed response gets here; a network failure just hides the dialog and
				// leaves the form as typed, so the user can submit again.
				checkRegisterResult(response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
					BaseRsp errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				if (m_pDialog != null && m_pDialog.isShowing()) {
					m_pDialog.hide();
				}
			}
		});
	}

	/**
	 * "AAAAAAA": the new mobile becomes the login name shown on the login screen. Other codes show
	 * the stored message, else the built-in one for a mobile that is taken.
	 */
	private void checkRegisterResult(BaseRsp rsp) {
		String code = rsp.getRETCODE();
		if ("AAAAAAA".equals(code)) {
			// Saved in the default shared preferences under "MOBILE"; apply writes in the
			// background without blocking the UI thread.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("MOBILE", mobile).apply();
			ToastUtil.showToast(this, R.string.message_register_success, Toast.LENGTH_SHORT);
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// This screen closes right after starting login, so back from login does not return to
			// the form.
			finish();
		} else if (!TextUtils.isEmpty(code)) {
			String errorCode = SharedPreferencesUtil.getErrorCode(code);
			// An empty code shows nothing, and so does a code with no stored message other than
			// CAM0108.
			if (!TextUtils.isEmpty(errorCode))
				ToastUtil.showToast(this, errorCode, Toast.LENGTH_SHORT);
			else if ("CAM0108".equals(code))
				ToastUtil.showToast(this, R.string.error_mobile_registerd, Toast.LENGTH_SHORT);
		}
	}
}
