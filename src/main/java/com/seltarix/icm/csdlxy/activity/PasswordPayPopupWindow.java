/*
 * Popup that shows the amount to pay, takes a password and posts the payment. On confirm, a
 * non-empty trimmed password first goes to callback.onResult(String). pay then flattens the
 * CardInfo into a string map, adds the Base64 password as PAYPWD, and posts it, wrapped by
 * GwUtil.packageEncNew, to the configured qrPay path. On the success code, the card takes the
 * returned status and amounts, the popup closes and the three-argument callback fires. Otherwise
 * the field is cleared and an error is shown.
 */
package com.seltarix.icm.csdlxy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.CardInfo;
import com.seltarix.icm.csdlxy.qrpay.bean.QRPayRsp;
import com.seltarix.icm.csdlxy.sm.GwUtil;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.StringUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;

import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * 支付密码弹窗：输入支付密码后向服务器支付（CARDTYPE 3 向商户付款，4 转账），成功或处理中时回调
 */
@SuppressLint("InflateParams")
public class PasswordPayPopupWindow extends PopupWindow {

	private Activity mActivity;
	private CardInfo cardInfo;
	private PwdVerifyCallback callback;
	private EditText pwdEdit;
	private Button btnConfirm;

	public interface PwdVerifyCallback {
		void onResult(String password);

		void onResult(boolean isUnionPay, CardInfo card, String trackNo);
	}

	public PasswordPayPopupWindow(Activity context, CardInfo card, PwdVerifyCallback verifyCallback) {
		super(context);
		mActivity = context;
		cardInfo = card;
		callback = verifyCallback;
		// The amount shown is the card's pay money converted by StringUtil.fenToYuan.
		View view = LayoutInflater.from(context).inflate(R.layout.popup_pay_password, null);
		((TextView) view.findViewById(R.id.pay_pwd_money)).setText(context.getString(R.string.lable_coin, StringUtil.fenToYuan(card.getPayMoney())));
		pwdEdit = (EditText) view.findViewById(R.id.pay_pwd_edit);
		btnConfirm = (Button) view.findViewById(R.id.pay_pwd_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = pwdEdit.getText().toString().trim();
				if (TextUtils.isEmpty(password)) {
					ToastUtil.showToast(mActivity, mActivity.getString(R.string.string_pay_pwd_empty), Toast.LENGTH_SHORT);
					return;
				}
				// The password reaches this callback before the request is sent, whatever the
				// payment's outcome.
				callback.onResult(password);
				pay(password);
			}
		});
		setContentView(view);
		// Full width and content height. Focusable so the password field can take keyboard input.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}

	private void pay(String password) {
		// The button stays disabled until a reply or failure arrives, so repeated taps cannot send
		// a second payment while one is pending.
		btnConfirm.setEnabled(false);
		Gson gson = new Gson();
		// Round-trips through JSON, so each field Gson writes for CardInfo becomes a request entry
		// alongside PAYPWD.
		Map<String, String> data = gson.fromJson(gson.toJson(cardInfo), new TypeToken<Map<String, String>>() {
		}.getType());
		// NO_WRAP keeps the encoded password on one line, with no trailing newline.
		data.put("PAYPWD", Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));// base64编码
		String method = ConfigUtil.getPropertiesURL(mActivity, "qrPay_url");
		AsyncHttpHelper.getInstance().post(mActivity, HBApplication.REQURL + method, GwUtil.packageEncNew(method, data), new HttpCallBack<QRPayRsp>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, QRPayRsp response) {
				btnConfirm.setEnabled(true);
				if ("AAAAAAA".equals(response.getRETCODE())) {
					cardInfo.setPayStatus(response.getPAYSTATUS());
					cardInfo.setSaleMoney(response.getSALEMONEY());
					// An empty pay type in the reply leaves the card's existing one in place.
					if (!TextUtils.isEmpty(response.getPAYTYPE())) {
						cardInfo.setPayType(response.getPAYTYPE());
					}
					dismiss();
					// The first argument is always false on this path. The card carries the
					// updated status, and the trade number comes from the reply.
					callback.onResult(false, cardInfo, response.getTRADNO());
				} else {
					// The field is cleared for another try; the button was re-enabled above.
					pwdEdit.setText("");
					String msg = SharedPreferencesUtil.getErrorCode(response.getRETCODE());
					ToastUtil.showToast(mActivity, TextUtils.isEmpty(msg) ? mActivity.getString(R.string.string_pay_fail) : msg, Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, QRPayRsp errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				btnConfirm.setEnabled(true);
				// A transport failure shows the generic failure text and leaves the popup open.
				ToastUtil.showToast(mActivity, mActivity.getString(R.string.string_pay_fail), Toast.LENGTH_SHORT);
			}
		});
	}
}
