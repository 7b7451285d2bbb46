/*
 * A waiting screen shown after paying a merchant. It reads the same extras as the plain result
 * screen, plus "payType". While payStatus is "waitting" it plays an animated GIF. For payType "2"
 * it runs a ten-second countdown through a main-thread Handler. A BroadcastReceiver registered in
 * onCreate and unregistered in onDestroy closes the screen when ACTION_OPEN_STATUS arrives,
 * cancelling the countdown first. onPause also cancels the countdown and drops the handler, so the
 * countdown does not restart when the screen returns.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.util.StringUtil;
import com.seltarix.icm.csdlxy.util.ToastUtil;

public class ScanPayMercResultWattingActivity extends BaseActivity implements
		OnClickListener {
	private Context mContext;

	private ImageView iv_back;

	private TextView pay_result_text;
	private TextView pay_info_text;
	private TextView pay_money_text;
	private TextView pay_sale_money_text;
	private ImageView pay_result_img;

	private Button btn_confirm;
	private ResultArrivedBroadcastReceiver resultArrivedBroadcastReceiver;

	private Handler handler;

	/**
	 * Seconds left in the countdown. It is reset to 10 before each start in onCreate.
	 */
	private int time = 10;
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Posted at t=0, the runnable shows 10, then 9 at t=1, and so on down to 1 at t=9,
			// when time reaches 0. The tick at t=10 shows the toast and posts nothing more.
			if(time > 0) {
				pay_money_text.setText(getString(R.string.string_cutdown, time));
				--time;
				// Re-posting itself is the only thing that keeps the countdown going. Removing
				// this runnable's callbacks stops it at once.
				handler.postDelayed(this, 1000);
			}else {
				ToastUtil.showToast(ScanPayMercResultWattingActivity.this, getString(R.string.string_12), Toast.LENGTH_SHORT);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan_pay_result_waitting);
		mContext = this;

		TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
		tvTitle.setText("向商户付款");

		iv_back = (ImageView) findViewById(R.id.header_white_btn_back);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);

		iv_back.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);

		Intent intent = getIntent();
		String money = intent.getExtras().getString("money");
		String mercName = intent.getExtras().getString("mercName");
		String payStatus = intent.getExtras().getString("payStatus");
		String saleMoney = intent.getExtras().getString("saleMoney");
		String payType = intent.getExtras().getString("payType");

		pay_result_text = (TextView) findViewById(R.id.pay_result_text);
		pay_info_text = (TextView) findViewById(R.id.pay_info_text);
		pay_money_text = (TextView) findViewById(R.id.pay_money_text);
		pay_sale_money_text = (TextView) findViewById(R.id.pay_sale_money_text);
		pay_result_img = (ImageView) findViewById(R.id.pay_result_img);
		handler = new Handler();

		if ("waitting".equals(payStatus)) {
			pay_result_text.setText(getString(R.string.string_7));
			Glide.with(this).load("file:///android_asset/h5/images/gif_progress_wait.gif").asGif().into(pay_result_img);
		} else {
			pay_result_text.setText(getString(R.string.string_7));
		}

		if("2".equals(payType)) {
			time = 10;
			pay_money_text.setText(getString(R.string.string_11));
			// post only queues the runnable, so it first runs after onCreate returns. The amount
			// text set further down is therefore what the first tick overwrites with the
			// countdown.
			handler.post(runnable);
		}

		if(!TextUtils.isEmpty(saleMoney)) {
			if(saleMoney.equals(money)) {
				pay_sale_money_text.setVisibility(View.GONE);
				pay_money_text.setText(getResources().getString(R.string.lable_coin,(StringUtil.fenToYuan(money))));
			}else {
				pay_sale_money_text.setVisibility(View.VISIBLE);
				pay_money_text.setText(getResources().getString(R.string.string_1,(StringUtil.fenToYuan(money))));
				pay_sale_money_text.setText(getResources().getString(R.string.string_2,(StringUtil.fenToYuan(saleMoney))));
			}
		}else {
			pay_sale_money_text.setVisibility(View.GONE);
			pay_money_text.setText(getResources().getString(R.string.lable_coin,(StringUtil.fenToYuan(money))));
		}

		pay_info_text.setText(getString(R.string.string_10,mercName));
		//注册开仓成功广播接收者
		setupBroadcastReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(handler != null && runnable != null) {
			handler.removeCallbacks(runnable);
			// Nulling the handler lets onReceive skip the removal once onPause has already
			// cancelled the countdown.
			handler = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered in every onCreate, so this unregister always has a matching
		// registration.
		unregisterReceiver(resultArrivedBroadcastReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			finish();
			// finish() only schedules this screen to close, so the following startActivity still
			// opens CardChoiceActivity with the "operate" extra.
			Intent newIntent = new Intent(this,CardChoiceActivity.class);
			newIntent.putExtra("operate","交易明细");
			startActivity(newIntent);
			break;
		case R.id.header_white_btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void setupBroadcastReceiver() {
		resultArrivedBroadcastReceiver = new ResultArrivedBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ResultArrivedBroadcastReceiver.ACTION_OPEN_STATUS);
		registerReceiver(resultArrivedBroadcastReceiver, intentFilter);
	}

	public class ResultArrivedBroadcastReceiver extends BroadcastReceiver {
		/**
		 * The sender must broadcast exactly this action string for the screen to close.
		 */
		public static final String ACTION_OPEN_STATUS = "com.seltarix.icm.csdlxy.action.ACTION_OPEN_SUCCESS";

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registers only this action; the check keeps any other delivered intent
			// from closing the screen.
			if (ACTION_OPEN_STATUS.equals(intent.getAction())) {
				if(handler != null && runnable != null) {
					handler.removeCallbacks(runnable);
					handler = null;
				}
				finish();
			}
		}
	}

}
