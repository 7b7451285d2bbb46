package com.seltarix.icm.csdlxy.sm.crypt;

/**
 * SM3杂凑（BouncyCastle实现），32字节摘要
 */
public class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {
}
