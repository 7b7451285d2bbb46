/*
 * Service that, from creation until destruction, asks the home screen every thirty minutes to
 * check for a new version by posting MESSAGE_UPDATE_VERSION to MainActivity's handler; nothing
 * binds to it.
 */
package com.seltarix.icm.csdlxy.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.seltarix.icm.csdlxy.activity.MainActivity;

/**
 * 版本检查服务：应用运行时每隔一段时间让首页检查一次新版本（MainActivity.MESSAGE_UPDATE_VERSION）
 */
public class AppVersionUpdateHandlerService extends Service {

	/** 检查间隔：30 分钟 */
	public static final long CHECK_PERIOD = 30 * 60 * 1000;

	/**
	 * Created with the service on the main thread, so the runnable runs there.
	 */
	private Handler handler = new Handler();

	private Runnable checkVersion = new Runnable() {
		@Override
		public void run() {
			// Skipped while MainActivity is absent or finishing, but the next check is still
			// scheduled.
			if (MainActivity.instance != null && !MainActivity.instance.isFinishing()) {
				MainActivity.instance.myHandler.sendEmptyMessage(MainActivity.MESSAGE_UPDATE_VERSION);
			}
			// Reposting itself creates the repeat; removeCallbacks in onDestroy ends the chain.
			handler.postDelayed(this, CHECK_PERIOD);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The first check comes one period after start, not immediately.
		handler.postDelayed(checkVersion, CHECK_PERIOD);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(checkVersion);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
