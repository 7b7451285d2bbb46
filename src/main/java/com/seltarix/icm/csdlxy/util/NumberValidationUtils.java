/*
 * Validates decimal number text; "-3.5" and "+12" pass, while ".5", "5." and null fail.
 */
package com.seltarix.icm.csdlxy.util;

/**
 * 数字校验
 */
public class NumberValidationUtils {

	/** 整数或小数，可带正负号 */
	public static boolean isRealNumber(String s) {
		return s != null && s.matches("^[+-]?\\d+(\\.\\d+)?$");
	}
}
