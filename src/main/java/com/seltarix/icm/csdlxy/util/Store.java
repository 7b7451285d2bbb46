/*
 * Maps the app's language setting to a language code: 1 gives "en", 2 gives "zh", and any other
 * value gives an empty string.
 */
package com.seltarix.icm.csdlxy.util;

import android.content.Context;

import com.seltarix.icm.csdlxy.lan.LocalManageUtil;

/**
 * 语言设置：返回所选语言的代码，跟随系统时为空
 */
public class Store {

	public static String getLanguageLocal(Context context) {
		int type = LocalManageUtil.getSetLanguageLocaleInt(context);
		if (type == 1) {
			return "en";
		} else if (type == 2) {
			return "zh";
		}
		return "";
	}
}
