package com.seltarix.icm.csdlxy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;

/**
 * Open account: a screen of the home grid with its title and back, no more.
 */
public class AccountOpenActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_title_only);
		((TextView) findViewById(R.id.header_white_title)).setText(R.string.home_open_account);
		findViewById(R.id.header_white_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
