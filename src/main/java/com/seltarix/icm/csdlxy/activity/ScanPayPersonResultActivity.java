/*
 * Shows the result of a person-to-person transfer, built from the extras "money", "accName" and
 * "payStatus" that ScanPayPersonActivity's password callback sets. It reuses the merchant result
 * layout but shows a single amount line, with no sale amount. Confirm and back both just finish
 * the screen.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.util.StringUtil;

public class ScanPayPersonResultActivity extends BaseActivity implements OnClickListener{
	private Context mContext;

	private ImageView iv_back;

	private TextView pay_result_text;
	private TextView pay_info_text;
	private TextView pay_money_text;
	private ImageView pay_result_img;

	private Button btn_confirm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan_pay_result);
		mContext = this;

		TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
		tvTitle.setText(getString(R.string.lable_account_trans));

		iv_back = (ImageView) findViewById(R.id.header_white_btn_back);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);

		iv_back.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);

		Intent intent = getIntent();
		// All three extras must be present: getExtras() returns null without extras, and this
		// would throw.
		String money = intent.getExtras().getString("money");
		String accName = intent.getExtras().getString("accName");
		String payStatus = intent.getExtras().getString("payStatus");

		pay_result_text = (TextView) findViewById(R.id.pay_result_text);
		pay_info_text = (TextView) findViewById(R.id.pay_info_text);
		pay_money_text = (TextView) findViewById(R.id.pay_money_text);


		// The status text is string_7 only when payStatus is exactly "waitting". Any other value,
		// null included, gives string_25.
		if ("waitting".equals(payStatus)) {
			pay_result_text.setText(getString(R.string.string_7));
		} else {
			pay_result_text.setText(getString(R.string.string_25));
		}

		pay_info_text.setText(getString(R.string.string_26, accName));

		// The amount, passed through fenToYuan, is always shown through lable_coin, since this
		// screen gets no sale amount.
		pay_money_text.setText(getResources().getString(R.string.lable_coin,(StringUtil.fenToYuan(money))));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Both buttons only close the screen and start nothing else.
		switch (v.getId()) {
		case R.id.btn_confirm:
			finish();
			break;
		case R.id.header_white_btn_back:
			finish();
			break;
		default:
			break;
		}
	}
}
