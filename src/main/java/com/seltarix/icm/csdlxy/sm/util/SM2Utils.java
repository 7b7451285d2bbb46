/*
 * Normalizes SM2 hex ciphertext so that it begins with the 04 point marker.
 */
package com.seltarix.icm.csdlxy.sm.util;

/**
 * SM2工具
 */
public class SM2Utils {

	/**
	 * SM2密文的标准格式：以未压缩点标记04开头的十六进制串，缺少时补上
	 */
	public static String getFormatSm2(String hex) {
		// Example: "0412" stays unchanged, and "AB12" becomes "04AB12".
		return hex.startsWith("04") ? hex : "04" + hex;
	}
}
