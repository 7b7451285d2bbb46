/*
 * Shows toasts so that each new one replaces the last: calls from other threads are reposted to
 * the main looper, and the current toast is kept in a static field so it can be cancelled first.
 * Every overload ends in the String-and-duration form.
 */
package com.seltarix.icm.csdlxy.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示：可在任意线程调用，总在主线程显示
 */
public class ToastUtil {

	private static Toast toast;
	private static Handler handler = new Handler(Looper.getMainLooper());

	public static void showToast(final Context context, final String msg, final int duration) {
		// Re-enters the same method on the main thread, so the cancel and show below run there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				public void run() {
					showToast(context, msg, duration);
				}
			});
			return;
		}
		cancelToast();
		// The application context keeps the static toast from holding an activity.
		toast = Toast.makeText(context.getApplicationContext(), msg, duration);
		toast.show();
	}

	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getString(resId), duration);
	}

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
}
