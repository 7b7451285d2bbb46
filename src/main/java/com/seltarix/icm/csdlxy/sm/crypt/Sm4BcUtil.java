/*
 * Encrypts whole byte arrays with SM4 through a padded block cipher, building a fresh cipher on
 * each call so one instance can be reused.
 */
package com.seltarix.icm.csdlxy.sm.crypt;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * SM4加密（BouncyCastle实现）：ECB模式，PKCS7填充，密钥为16个字符的UTF-8字节
 */
public class Sm4BcUtil {

	private final byte[] key;

	public Sm4BcUtil(String key) {
		// SM4 needs exactly 16 key bytes, and multibyte characters raise the byte count above the
		// character count.
		this.key = key.getBytes(StandardCharsets.UTF_8);
	}

	public byte[] encrypt(byte[] data) throws Exception {
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
		cipher.init(true, new KeyParameter(key));
		// getOutputSize reserves room for padding: 20 input bytes need 32, and 16 bytes also need
		// 32 because a full padding block is added.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);
		// doFinal writes the padded last block after the bytes already produced; copyOf trims the
		// array to that length.
		len += cipher.doFinal(out, len);
		return Arrays.copyOf(out, len);
	}
}
