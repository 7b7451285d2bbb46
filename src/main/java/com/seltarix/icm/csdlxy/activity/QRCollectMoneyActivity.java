package com.seltarix.icm.csdlxy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;

/**
 * 收款码：展示本人收款二维码，他人扫码付款后显示收款结果
 */
public class QRCollectMoneyActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_collect_money);
		TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
		tvTitle.setText(getString(R.string.string_collect_code));
		findViewById(R.id.header_white_btn_back).setOnClickListener(this);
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
}
