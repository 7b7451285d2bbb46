/*
 * Converts money amounts between fen and yuan strings with BigDecimal, avoiding floating-point
 * rounding; blank input gives zero in the target unit.
 */
package com.seltarix.icm.csdlxy.util;

import android.text.TextUtils;

import java.math.BigDecimal;

/**
 * 金额工具：分和元互换
 */
public class StringUtil {

	/** 分转元，如 "1234" 得 "12.34" */
	public static String fenToYuan(String fen) {
		if (isBlank(fen)) {
			return "0.00";
		}
		// Moving the point two places and fixing two decimals turns "5" into "0.05"; text that is
		// not a number throws NumberFormatException.
		return new BigDecimal(fen.trim()).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/** 元转分，如 "12.34" 得 "1234" */
	public static String yuanToFen(String yuan) {
		if (isBlank(yuan)) {
			return "0";
		}
		// Rounds half up to whole fen, so "12.345" gives "1235".
		return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/** 限额（分）显示为元 */
	public static String convertString(String fen) {
		return fenToYuan(fen);
	}

	public static boolean isBlank(String s) {
		return TextUtils.isEmpty(s) || s.trim().length() == 0;
	}
}
