/*
 * Validates the new password in onClick, then builds the request and hands it to updatePwd, which
 * posts it and handles the reply. The request map holds OLDPWD as received in the intent and
 * NEWPWD Base64-encoded. GwUtil.packageEncNew packs the map with the updatePwd_url path, and
 * updatePwd posts the packed string to HBApplication.REQURL plus that same path. One progress
 * dialog, made in onCreate, is shown before each post, hidden in either callback and dismissed in
 * onDestroy.
 */
package com.seltarix.icm.csdlxy.activity;

import android.os.Bundle;
import android.text.TextUtils;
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
 * 修改登录密码: the change that login asks for after an activation login. The old password is the
 * one login just sent, handed on in the intent ("LGNPWD"); the session's token names the account. On success it
 * returns to login, where the new password is used.
 */
public class UserUpdatePwdActivity extends BaseActivity implements View.OnClickListener {
	private EditText m_etPwd, m_etConfirmPwd;
	private ICMProgressDialog m_pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_update_pwd);

		((TextView) findViewById(R.id.tab_title_text)).setText(R.string.title_update_pwd);
		((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		m_etPwd = (EditText) findViewById(R.id.update_pwd);
		m_etConfirmPwd = (EditText) findViewById(R.id.update_check_pwd);
		((Button) findViewById(R.id.finish_submit)).setOnClickListener(this);

		// Created once and reused for every submit; the callbacks only hide it, so it can show
		// again.
		m_pDialog = new ICMProgressDialog(this);
		m_pDialog.setTitle(R.string.progress_dialog_update_pwd);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_pDialog != null)
			m_pDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish_submit:
			// Both fields are trimmed before any check, so surrounding spaces never count toward
			// length or reach the request.
			String pwd = m_etPwd.getText().toString().trim();
			String confirmPwd = m_etConfirmPwd.getText().toString().trim();
			// Each failed check toasts, focuses a field and returns before any request is made.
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
				// Reached when the pattern fails: "123456" (digits only), "abcdef" (letters only),
				// "!!!!!!" (symbols only) and any text under 6 or over 20 characters land here,
				// while "abc123" and "a_b_c_" pass.
				ToastUtil.showToast(this, R.string.error_regular_pwd, Toast.LENGTH_SHORT);
				m_etPwd.requestFocus();
				return;
			}

			Map<String, String> data = new HashMap<String, String>();
			data.put("OLDPWD", getIntent().getStringExtra("LGNPWD"));
			// NO_WRAP keeps the Base64 text on one line, so "abc123" is sent as "YWJjMTIz"; the
			// bytes come from the platform default charset.
			data.put("NEWPWD", Base64.encodeToString(pwd.getBytes(), Base64.NO_WRAP));
			updatePwd(GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(this, "updatePwd_url"), data));
			break;
		default:
			break;
		}
	}

	public void updatePwd(String reqParam) {
		m_pDialog.show();
		AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this,
				"updatePwd_url"), reqParam, new HttpCallBack<BaseRsp>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, BaseRsp response) {
				if (m_pDialog != null && m_pDialog.isShowing()) {
					m_pDialog.hide();
				}
				String code = response.getRETCODE();
				// Only this code counts as success: a toast is shown, then finish closes the
				// screen.
				if ("AAAAAAA".equals(code)) {
					ToastUtil.showToast(UserUpdatePwdActivity.this, R.string.message_update_pwd_success,
							Toast.LENGTH_SHORT);
					finish();
				} else if (!TextUtils.isEmpty(code)) {
					String errorCode = SharedPreferencesUtil.getErrorCode(code);
					if (!TextUtils.isEmpty(errorCode))
						ToastUtil.showToast(UserUpdatePwdActivity.this, errorCode, Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
					BaseRsp errorResponse) {
				// The dialog is hidden after the base class's failure handling has run.
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				if (m_pDialog != null && m_pDialog.isShowing()) {
					m_pDialog.hide();
				}
			}
		});
	}
}
