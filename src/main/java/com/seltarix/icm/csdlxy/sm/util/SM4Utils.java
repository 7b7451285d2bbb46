/*
 * Wraps Sm4BcUtil so that callers get hex text, with the case chosen in the constructor.
 */
package com.seltarix.icm.csdlxy.sm.util;

import com.seltarix.icm.csdlxy.sm.StringUtil;
import com.seltarix.icm.csdlxy.sm.crypt.Sm4BcUtil;

/**
 * SM4加密，结果为十六进制字符串
 */
public class SM4Utils {

	private final Sm4BcUtil sm4;

	/** 大写十六进制输出 */
	private final boolean upperCase;

	public SM4Utils(String secretKey, boolean upperCase) {
		this.sm4 = new Sm4BcUtil(secretKey);
		this.upperCase = upperCase;
	}

	/**
	 * ECB模式加密
	 */
	public String encryptData_ECB(byte[] plain) throws Exception {
		// When upperCase is false, the hex keeps whatever case byteArray2hex produces.
		String hex = StringUtil.byteArray2hex(sm4.encrypt(plain));
		return upperCase ? hex.toUpperCase() : hex;
	}
}
