/*
 * Shows a non-cancelable alert dialog with two buttons and keeps it in a static field, so at most
 * one such dialog is shown at a time; dismissDialog closes it.
 */
package com.seltarix.icm.csdlxy.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示对话框：同一时间只有一个
 */
public class IPhoneDialogUtil {

	private static AlertDialog dialog;

	public static void showDialog(Context context, String title, String message,
			DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener retryListener,
			String cancelText, String retryText) {
		// Closes the dialog from an earlier call before the new one replaces the static reference.
		dismissDialog();
		dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setNegativeButton(cancelText, cancelListener).setPositiveButton(retryText, retryListener).create();
		dialog.show();
	}

	public static void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
