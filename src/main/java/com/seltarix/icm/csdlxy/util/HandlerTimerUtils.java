/*
 * Repeating timer on the main looper: subclasses implement onTime, start schedules the first run
 * after delay, and each run reposts itself period later before calling onTime. The isFinish flag
 * is only stored and is never read by the timer.
 */
package com.seltarix.icm.csdlxy.util;

import android.os.Handler;
import android.os.Looper;

/**
 * @description 定时器工具类
 */
public abstract class HandlerTimerUtils {
	private boolean isFinish;
	public boolean isFinish() {
		return isFinish;
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable runnable;

	protected abstract void onTime();

	public synchronized void restart(long period) {
		restart(0, period);
	}

	public synchronized void restart(long delay, final long period) {
		stop();
		start(delay, period);
	}

	public synchronized void start(long period) {
		start(0, period);
	}

	public synchronized void start(long delay, final long period) {
		// A start while the timer is already running is ignored, which is why restart calls stop
		// first.
		if (runnable == null) {
			runnable = new Runnable() {
				@Override
				public void run() {
					handler.postDelayed(this, period);
					onTime();
				}
			};
			handler.postDelayed(runnable, delay);
		}
	}

	public synchronized void stop() {
		if (runnable != null) {
			handler.removeCallbacks(runnable);
			runnable = null;
		}
	}

}
