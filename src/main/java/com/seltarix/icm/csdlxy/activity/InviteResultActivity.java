/*
 * Shows the result screen for an invite. onCreate sets the invite title, binds the hook icon,
 * failure image and result text, and shows the success state at once. The confirm button and the
 * header back button both just close the screen.
 */
package com.seltarix.icm.csdlxy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltarix.icm.csdlxy.R;
import com.seltarix.icm.csdlxy.view.HookIcon;

public class InviteResultActivity extends BaseActivity {

	HookIcon mHookIcon;
	ImageView ivFaild;
	TextView tvResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_result);

		TextView tvTitle = (TextView) findViewById(R.id.header_white_title);
		tvTitle.setText(getString(R.string.string_invite));

		mHookIcon = (HookIcon) findViewById(R.id.hookIcon);
		ivFaild = (ImageView) findViewById(R.id.pay_result_faild);
		tvResult = (TextView) findViewById(R.id.pay_result_text);

		// The success state is shown as soon as the views are bound, so the hook animation starts
		// when the screen opens.
		showSuccess(getString(R.string.string_invite_car));

		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.header_white_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Makes the hook visible and hides the failure image before the animation starts, so the icon
	 * can be seen while it animates.
	 */
	public void showSuccess(String info) {

		mHookIcon.setVisibility(View.VISIBLE);
		ivFaild.setVisibility(View.GONE);
		tvResult.setText(info);

		mHookIcon.startAnim();
	}

	/**
	 * Swaps which icon is visible and sets the text, but starts no animation.
	 */
	public void showFail(String info) {

		ivFaild.setVisibility(View.VISIBLE);
		mHookIcon.setVisibility(View.GONE);

		tvResult.setText(info);

	}
}
