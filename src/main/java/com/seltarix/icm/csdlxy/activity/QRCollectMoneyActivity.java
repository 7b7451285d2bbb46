/*
 * Displays the user's own collection QR code and, once someone pays it, the payer's name and the
 * amount. On create it registers a receiver for ACTION_TRANSFER_PAYED, then asks the server for a
 * transaction number under the stored account code. QRPaymentManager turns that number into the
 * code content, which is drawn as a bitmap. The receiver lives from onCreate to onDestroy, so a
 * payment broadcast updates the result text whenever this screen exists.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.QRCodeUtil;
import com.google.zxing.WriterException;
import com.seltarix.icm.csdlxy.HBApplication;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.bean.UserInfo;
import com.seltarix.icm.csdlxy.qrpay.QRPaymentManager;
import com.seltarix.icm.csdlxy.qrpay.bean.CollectCodeRsp;
import com.seltarix.icm.csdlxy.qrpay.bean.QRPaidResult;
import com.seltarix.icm.csdlxy.util.AsyncHttpHelper;
import com.seltarix.icm.csdlxy.util.ConfigUtil;
import com.seltarix.icm.csdlxy.util.HttpCallBack;
import com.seltarix.icm.csdlxy.util.SharedPreferencesUtil;
import com.seltarix.icm.csdlxy.util.StringUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;
import com.seltarix.icm.csdlxy.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * 收款码：展示本人收款二维码，他人扫码付款后显示收到的金额
 */
public class QRCollectMoneyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Action the receiver below listens for; it reads a QRPaidResult from the serializable extra
	 * "paidResult".
	 */
	public static final String ACTION_TRANSFER_PAYED = "com.seltarix.icm.csdlxy.actin.ACTION_TRANSFER_PAYED";

	private ImageView qrcodeImg;
	private TextView resultText;
	private TransferPayedReceiver transferPayedReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_collect_money);
		TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
		tvTitle.setText(getString(R.string.string_collect_code));
		findViewById(R.id.header_white_btn_back).setOnClickListener(this);
		qrcodeImg = (ImageView) findViewById(R.id.collect_qrcode_img);
		resultText = (TextView) findViewById(R.id.collect_result_text);

		transferPayedReceiver = new TransferPayedReceiver();
		IntentFilter filter = new IntentFilter(ACTION_TRANSFER_PAYED);
		// From API 33 a runtime receiver has to state whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, while older releases take
		// no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(transferPayedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(transferPayedReceiver, filter);
		}
		// Requested after the receiver is registered, so a payment made as soon as the code
		// appears is already listened for.
		loadCollectCode();
	}

	/** 向服务器申请收款流水号，生成收款二维码 */
	private void loadCollectCode() {
		// Reads the logged-in user saved under the "login" store; only its account code goes into
		// the request.
		UserInfo userInfo = (UserInfo) SharedPreferencesUtil.getObject("login", "UserInfo");
		Map<String, String> param = new HashMap<String, String>();
		param.put("ACCCODE", userInfo.getACCCODE());
		AsyncHttpHelper.getInstance().post(this, HBApplication.REQURL + ConfigUtil.getPropertiesURL(this, "collectCode_url"),
				new Gson().toJson(param), new HttpCallBack<CollectCodeRsp>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, CollectCodeRsp response) {
				// Any other code leaves the image empty and only shows a toast; nothing retries,
				// so the user has to reopen the screen.
				if (!"AAAAAAA".equals(response.getRETCODE())) {
					ToastUtil.showToast(QRCollectMoneyActivity.this, getString(R.string.string_collect_error), Toast.LENGTH_SHORT);
					return;
				}
				String content = QRPaymentManager.getInstance().createCollectQrCode(response.getTRANSNO());
				try {
					// The side is 60% of the screen width, truncated to int: a 1080-pixel-wide
					// screen gives a 648-pixel code. A WriterException is only logged and the
					// image stays empty.
					qrcodeImg.setImageBitmap(QRCodeUtil.createQRCode(content, (int) (ViewUtils.getScreenWidth(QRCollectMoneyActivity.this) * 0.6)));
				} catch (WriterException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, CollectCodeRsp errorResponse) {
				super.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
				ToastUtil.showToast(QRCollectMoneyActivity.this, getString(R.string.string_collect_error), Toast.LENGTH_SHORT);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(transferPayedReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_white_btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	/** 收款已支付：显示付款人和金额 */
	public class TransferPayedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The amount goes through StringUtil.fenToYuan and fills the string resource's
			// placeholders together with the payer name.
			QRPaidResult paidResult = (QRPaidResult) intent.getExtras().getSerializable("paidResult");
			resultText.setVisibility(View.VISIBLE);
			resultText.setText(getString(R.string.string_collect_received, paidResult.getName(), StringUtil.fenToYuan(paidResult.getAmount())));
		}
	}
}
