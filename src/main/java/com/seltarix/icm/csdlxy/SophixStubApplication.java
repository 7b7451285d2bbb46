/*
 * Holds one static listener slot, null by default; whoever sets it receives text messages through
 * handle.
 */
package com.seltarix.icm.csdlxy;

import android.app.Application;

/**
 * 热修复入口：补丁需要重启时通过 msgDisplayListener 通知界面
 */
public class SophixStubApplication extends Application {

	public static MsgDisplayListener msgDisplayListener = null;

	public interface MsgDisplayListener {
		void handle(String msg);
	}
}
