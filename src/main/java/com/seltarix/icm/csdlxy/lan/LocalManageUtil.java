/*
 * Reads the saved language choice from default shared preferences and exposes the system default
 * locale.
 */
package com.seltarix.icm.csdlxy.lan;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * 语言设置：1 英文，2 中文，其他跟随系统
 */
public class LocalManageUtil {

	/**
	 * Returns 0 when LANGUAGE_TYPE was never saved, which falls under follow-system.
	 */
	public static int getSetLanguageLocaleInt(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("LANGUAGE_TYPE", 0);
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}
}
