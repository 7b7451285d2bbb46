/*
 * First registration step: it collects a card number, a holder name and a consumption password,
 * and enables Next only when all three fields have text. A click validates the trimmed inputs,
 * Base64-encodes the password and packs the fields with GwUtil.packageEncNew. The result is posted
 * to HBApplication.REQURL plus the path configured under "cardV_urlRegister". On a success code,
 * an unbound card opens RegisterStep2Activity with the returned ACCID. Other codes are turned into
 * toasts.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.control.ICMProgressDialog;
import com.seltarix.icm.csdlxy.entity.req.CardVerReq;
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

public class RegisterStep1Activity extends BaseActivity implements View.OnClickListener {
	private Button m_btnNext;
	private EditText m_etCardNum, m_etName;
	private EditText m_etPayPwd;
	private ICMProgressDialog m_pDialog;
	private ImageView m_btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step1);

		// 下一步
		m_btnNext = (Button) findViewById(R.id.next);
		// Stays disabled until the shared watcher sees text in all three fields.
		m_btnNext.setEnabled(false);
		m_btnNext.setOnClickListener(this);

		((TextView) findViewById(R.id.tab_title_text)).setText(R.string.register_title);

		m_pDialog = new ICMProgressDialog(this);
		m_pDialog.setTitle(R.string.progress_dialog_verify);

		m_btnBack = (ImageView) findViewById(R.id.btn_back);
		m_btnBack.setVisibility(View.VISIBLE);
		m_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		m_etCardNum = (EditText) findViewById(R.id.cardNum);// 卡号
		m_etPayPwd = (EditText) findViewById(R.id.payPwd);// 支付密码
		m_etCardNum.addTextChangedListener(textWatcher);
		m_etPayPwd.addTextChangedListener(textWatcher);
		m_etName = (EditText) findViewById(R.id.et_holderName);
		m_etName.addTextChangedListener(textWatcher);
		// Keeps the password field in the default typeface instead of the one a password input
		// type may apply.
		m_etPayPwd.setTypeface(Typeface.DEFAULT);
	}

	/**
	 * Shared by all three fields, so each edit rechecks every field, not only the one being
	 * edited.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Checks untrimmed text, so spaces alone enable Next; onClick trims and rejects such
			// input.
			if (TextUtils.isEmpty(m_etCardNum.getText().toString())
					|| TextUtils.isEmpty(m_etPayPwd.getText().toString())
					|| TextUtils.isEmpty(m_etName.getText().toString())) {
				m_btnNext.setEnabled(false);
			} else {
				m_btnNext.setEnabled(true);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_pDialog != null)
			m_pDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			// Checks run in the order card, name, password; the first failure shows a toast,
			// focuses that field and stops.
			String cardNo = m_etCardNum.getText().toString().trim();
			if (TextUtils.isEmpty(cardNo)) {
				ToastUtil.showToast(this, R.string.error_empty_card, Toast.LENGTH_SHORT);
				m_etCardNum.requestFocus();
				return;
			} else if (!cardNo.matches("^[\\da-zA-Z]+$")) {
				ToastUtil.showToast(this, R.string.error_wrong_card_number, Toast.LENGTH_SHORT);
				m_etCardNum.requestFocus();
				return;
			}
			String name = m_etName.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				ToastUtil.showToast(this, R.string.hint_input_cardholder_name,
						Toast.LENGTH_SHORT);
				m_etName.requestFocus();
				return;
			}
			String consumepwd = m_etPayPwd.getText().toString().trim();
			if (TextUtils.isEmpty(consumepwd)) {
				ToastUtil.showToast(this, R.string.error_empty_consume_pwd, Toast.LENGTH_SHORT);
				m_etPayPwd.requestFocus();
				return;
			}

			// NO_WRAP keeps the encoding on one line; for example, "123456" becomes "MTIzNDU2".
			String enConsumepwd = Base64.encodeToString(consumepwd.getBytes(), Base64.NO_WRAP);
			CardVerReq cardVReq = new CardVerReq();
			cardVReq.setCONSUMEPWD(enConsumepwd);
			cardVReq.setIDCARD(cardNo);
			cardVReq.setACCNAME(name);
			cardVReq.setALLOWINIT("0");
			cardVReq.setToken("");
			cardVReq.setMobile("");

			// The map holds the fields that are actually packed into the request.
			Map<String, String> data = new HashMap<String, String>();
			data.put("CONSUMEPWD", enConsumepwd);
			data.put("IDCARD", cardNo);
			data.put("ACCNAME", name);
			data.put("ALLOWINIT", "0");

			// The same config key gives the path used here for packing and in verifyCard for the
			// URL.
			String encJson=GwUtil.packageEncNew(ConfigUtil.getPropertiesURL(this, "cardV_urlRegister"), data);

			hideSoftInput(new View[] { m_etCardNum });
			verifyCard(encJson);
			break;
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 验证物理卡
	public void verifyCard(String reqParam) {
		// The dialog is hidden in both the success and the failure callbacks; a failure shows
		// nothing beyond what the base callback does.
		m_pDialog.show();

		AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this,
				"cardV_urlRegister"), reqParam, new HttpCallBack<CardVerRsp>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, CardVerRsp response) {

				if (m_pDialog != null && m_pDialog.isShowing()) {
					m_pDialog.hide();
				}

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

	/**
	 * A null or empty code shows nothing. A non-empty code first tries stored error text from
	 * SharedPreferencesUtil, which overrides the built-in mapping. A code found in neither shows
	 * no message.
	 */
	private void checkVerifyResult(CardVerRsp cardVRsp) {
		String code = cardVRsp.getRETCODE();// 返回码
		if ("AAAAAAA".equals(code)) {// 验证成功
			// 验证绑定，0，卡已绑定1卡未绑定
			String webStatus = cardVRsp.getWEBSTATUS();
			// Any value other than "0", including null, counts as unbound and moves on to step
			// two.
			if ("0".equals(webStatus)) {
				// 该卡已被注册
				ToastUtil.showToast(RegisterStep1Activity.this, R.string.error_card_registerd, Toast.LENGTH_SHORT);
			} else {
				// 第二步
				Intent intent = new Intent(RegisterStep1Activity.this, RegisterStep2Activity.class);
				// Step two receives the account id under the key DEFAULT_ACCID.
				intent.putExtra("DEFAULT_ACCID", cardVRsp.getACCID());
				startActivity(intent);
			}
		} else if (!TextUtils.isEmpty(code)) {
			String errorCode = SharedPreferencesUtil.getErrorCode(code);
			if (!TextUtils.isEmpty(errorCode))
				ToastUtil.showToast(RegisterStep1Activity.this, errorCode, Toast.LENGTH_SHORT);
			else if ("CAM0101".equals(code) || "CAM0102".equals(code) || "CAM9101".equals(code)) {
				ToastUtil.showToast(RegisterStep1Activity.this, R.string.reg_fail_invalid_card_pwd2,
						Toast.LENGTH_SHORT);
			} else if ("CAM0103".equals(code)) {
				ToastUtil.showToast(RegisterStep1Activity.this, R.string.reg_fail_default_card_pwd, Toast.LENGTH_SHORT);
			} else if ("CAM0105".equals(code) || "CAM0107".equals(code)) {
				ToastUtil.showToast(RegisterStep1Activity.this, R.string.reg_fail_card_loss1, Toast.LENGTH_SHORT);
			} else if ("CAM0104".equals(code)) {
				ToastUtil.showToast(RegisterStep1Activity.this, R.string.reg_fail_invalid_card_pwd3, Toast.LENGTH_SHORT);
			} else if ("CAM0106".equals(code)) {
				ToastUtil.showToast(RegisterStep1Activity.this, R.string.reg_fail_card_cancel1, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Hides the keyboard using the window token of each view given.
	 */
	public void hideSoftInput(View[] views) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		for (int i = 0; i < views.length; i++)
			imm.hideSoftInputFromWindow(views[i].getWindowToken(), 0);
	}
}
