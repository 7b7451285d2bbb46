/*
 * Checks a mobile number against an ID number on the server before a new password is set. The next
 * button is enabled only while both fields hold text; onClick trims them, requires 11 digits for
 * the mobile and a non-empty ID number. It then packages MOBILE and CERTNO with
 * GwUtil.packageEncNew under the same property key that selects the URL. A progress dialog covers
 * the request, and the returned code decides between opening step 3 and showing a toast.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.entity.resp.CardVerRsp;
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
 * First step of the password reset. The server checks the mobile number against the holder's ID
 * number, then step 3 sets the new password for that mobile (extra "MOBILE").
 */
public class ResetPwdStep1Activity extends BaseActivity implements View.OnClickListener {
	private EditText m_etMobile, m_etCertNo;
	private Button m_btnNext;
	private ICMProgressDialog m_pDialog;
	/**
	 * Saved at submit time so the success handler forwards the number that was actually checked.
	 */
	private String mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd_step1);

		((TextView) findViewById(R.id.tab_title_text)).setText(R.string.message_reset_pwd);
		((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		m_etMobile = (EditText) findViewById(R.id.reset_mobile);
		m_etCertNo = (EditText) findViewById(R.id.reset_certno);
		m_etMobile.addTextChangedListener(textWatcher);
		m_etCertNo.addTextChangedListener(textWatcher);

		m_btnNext = (Button) findViewById(R.id.next);
		m_btnNext.setEnabled(false);
		m_btnNext.setOnClickListener(this);

		m_pDialog = new ICMProgressDialog(this);
		m_pDialog.setTitle(R.string.progress_dialog_verify);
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
			// Raw text is checked here, so spaces alone enable the button; onClick trims and then
			// rejects them.
			m_btnNext.setEnabled(!TextUtils.isEmpty(m_etMobile.getText().toString())
					&& !TextUtils.isEmpty(m_etCertNo.getText().toString()));
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed so the dialog's window does not outlive the activity.
		if (m_pDialog != null)
			m_pDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			mobile = m_etMobile.getText().toString().trim();
			String certNo = m_etCertNo.getText().toString().trim();
			if (TextUtils.isEmpty(mobile)) {
				ToastUtil.showToast(this, R.string.error_empty_mobile, Toast.LENGTH_SHORT);
				m_etMobile.requestFocus();
				return;
			} else if (!mobile.matches("^\\d{11}$")) {
				ToastUtil.showToast(this, R.string.error_wrong_mobile, Toast.LENGTH_SHORT);
				m_etMobile.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(certNo)) {
				ToastUtil.showToast(this, R.string.error_empty_certno, Toast.LENGTH_SHORT);
				m_etCertNo.requestFocus();
				return;
			}

			Map<String, String> data = new HashMap<String, String>();
			data.put("MOBILE", mobile);
			data.put("CERTNO", certNo);
			verify(GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(this, "cardV4IdCard_url"), data));
			break;
		default:
			break;
		}
	}

	public void verify(String reqParam) {
		m_pDialog.show();
		AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this,
				"cardV4IdCard_url"), reqParam, new HttpCallBack<CardVerRsp>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, CardVerRsp response) {
				if (m_pDialog != null && m_pDialog.isShowing()) {
					m_pDialog.hide();
				}
				// Only a parsed response reaches the result check; on a network failure the dialog
				// is hidden and nothing else happens, so next can be tapped again.
				checkVerifyResult(response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
					CardVerRsp errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				if (m_pDialog != null && m_pDialog.isShowing()) {
					m_pDialog.hide();
				}
			}
		});
	}

	/** "AAAAAAA" opens step 3; other codes show the stored message, else the built-in one. */
	private void checkVerifyResult(CardVerRsp rsp) {
		String code = rsp.getRETCODE();
		if ("AAAAAAA".equals(code)) {
			Intent intent = new Intent(this, ResetPwdStep3Activity.class);
			intent.putExtra("MOBILE", mobile);
			// This screen is not finished, so back from step 3 returns here with both fields still
			// filled.
			startActivity(intent);
		} else if (!TextUtils.isEmpty(code)) {
			String errorCode = SharedPreferencesUtil.getErrorCode(code);
			// The stored message wins; CAM1001 and CAM1002 then fall back to the built-in
			// invalid-mobile and wrong-ID texts, and an empty or other unknown code shows nothing.
			if (!TextUtils.isEmpty(errorCode))
				ToastUtil.showToast(this, errorCode, Toast.LENGTH_SHORT);
			else if ("CAM1001".equals(code))
				ToastUtil.showToast(this, R.string.error_invalid_mobile, Toast.LENGTH_SHORT);
			else if ("CAM1002".equals(code))
				ToastUtil.showToast(this, R.string.error_wrong_certno, Toast.LENGTH_SHORT);
		}
	}
}
