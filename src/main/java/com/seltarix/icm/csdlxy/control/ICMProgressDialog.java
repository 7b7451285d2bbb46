/*
 * A progress dialog that back and outside taps cannot dismiss; both setTitle overloads go to
 * setMessage, so any title text shows as the waiting message instead.
 */
package com.seltarix.icm.csdlxy.control;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待对话框：标题作为提示文字显示
 */
public class ICMProgressDialog extends ProgressDialog {

	public ICMProgressDialog(Context context) {
		super(context);
		setCancelable(false);
	}

	public ICMProgressDialog(Context context, String message) {
		this(context);
		setMessage(message);
	}

	@Override
	public void setTitle(int titleId) {
		setMessage(getContext().getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		setMessage(title);
	}
}
