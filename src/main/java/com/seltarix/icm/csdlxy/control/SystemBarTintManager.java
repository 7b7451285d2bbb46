/*
 * Subclass of the SystemBarTint library's tint manager that adds nothing, so app code can use it
 * under this package.
 */
package com.seltarix.icm.csdlxy.control;

import android.app.Activity;

/**
 * 状态栏着色（SystemBarTint 库）
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {

	public SystemBarTintManager(Activity activity) {
		super(activity);
	}
}
