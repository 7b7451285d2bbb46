/*
 * Shows the outcome of a payment to a merchant, built once in onCreate from the launching intent's
 * extras "money", "mercName", "payStatus" and "saleMoney". The status line depends on whether
 * payStatus is "waitting". The amount area shows either one amount line, or an amount line plus a
 * separate sale-amount line. Both the header back icon and the confirm button simply finish the
 * screen, so nothing is returned to the caller.
 */
package com.seltarix.icm.csdlxy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.util.StringUtil;

public class ScanPayMercResultActivity extends BaseActivity implements
		OnClickListener {
	private Context mContext;

	private ImageView iv_back;

	private TextView pay_result_text;
	private TextView pay_info_text;
	private TextView pay_money_text;
	private TextView pay_sale_money_text;
	private ImageView pay_result_img;

	private Button btn_confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan_pay_result);
		mContext = this;

		TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
		tvTitle.setText(getString(R.string.string_6));

		iv_back = (ImageView) findViewById(R.id.header_white_btn_back);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);

		iv_back.setOnClickListener(this);
		btn_confirm.setOnClickListener(this);

		Intent intent = getIntent();
		// The intent must carry extras: getExtras() returns null when it has none, and these four
		// calls would then throw before any view is filled.
		String money = intent.getExtras().getString("money");
		String mercName = intent.getExtras().getString("mercName");
		String payStatus = intent.getExtras().getString("payStatus");
		String saleMoney = intent.getExtras().getString("saleMoney");

		pay_result_text = (TextView) findViewById(R.id.pay_result_text);
		pay_info_text = (TextView) findViewById(R.id.pay_info_text);
		pay_money_text = (TextView) findViewById(R.id.pay_money_text);
		pay_sale_money_text = (TextView) findViewById(R.id.pay_sale_money_text);


		// The literal "waitting" must match what the caller puts in "payStatus". Any other value,
		// null included, takes the else branch, because equals is called on the literal.
		if ("waitting".equals(payStatus)) {
			pay_result_text.setText(getString(R.string.string_7));
		} else {
			pay_result_text.setText(getString(R.string.string_8));
		}

		// A null or empty saleMoney, or one equal to money, hides the sale line and shows only
		// money with lable_coin. For example, money "1000" with saleMoney "1000" gives one line.
		// Money "1000" with saleMoney "800" shows both lines, formatted with string_1 and
		// string_2, each value passed through fenToYuan.
		if(!TextUtils.isEmpty(saleMoney)) {
			if(saleMoney.equals(money)) {
				pay_sale_money_text.setVisibility(View.GONE);
				pay_money_text.setText(String.format(getString(R.string.lable_coin), (StringUtil.fenToYuan(money))));
			}else {
				pay_sale_money_text.setVisibility(View.VISIBLE);
				pay_money_text.setText(String.format(getString(R.string.string_1), (StringUtil.fenToYuan(money))));
				pay_sale_money_text.setText(String.format(getString(R.string.string_2), (StringUtil.fenToYuan(saleMoney))));
			}
		}else {
			pay_sale_money_text.setVisibility(View.GONE);
			pay_money_text.setText(String.format(getString(R.string.lable_coin), (StringUtil.fenToYuan(money))));
		}

		// The merchant name is substituted into string_10 as a format argument. A missing
		// "mercName" passes null into that format.
		pay_info_text.setText(getString(R.string.string_10,mercName));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Confirm and back both only close this screen.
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
