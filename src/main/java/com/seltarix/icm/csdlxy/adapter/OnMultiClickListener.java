/*
 * Passes a tap to onMultiClick only if at least a second has passed since the last accepted tap on
 * this listener.
 */
package com.seltarix.icm.csdlxy.adapter;

import android.view.View;

/**
 * 防重复点击：一秒内只响应一次
 */
public abstract class OnMultiClickListener implements View.OnClickListener {

	private static final int MIN_CLICK_DELAY_TIME = 1000;
	private long lastClickTime;

	public abstract void onMultiClick(View v);

	@Override
	public void onClick(View v) {
		long now = System.currentTimeMillis();
		// A tap at 5000 ms passes, one at 5999 is dropped, and one at 6000 passes.
		if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
			lastClickTime = now;
			onMultiClick(v);
		}
	}
}
