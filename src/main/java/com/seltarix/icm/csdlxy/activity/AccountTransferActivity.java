package com.seltarix.icm.csdlxy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;

/**
 * Account transfer: a screen of the home grid with its title and back, no more.
 */
public class AccountTransferActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_title_only);
		((TextView) findViewById(R.id.header_white_title)).setText(R.string.home_transfer);
		findViewById(R.id.header_white_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
