/* Stand-in for the maker's enc library hex codec (com.seltarix.enc.util): see README. */
package com.seltarix.enc.util;

import org.bouncycastle.util.encoders.Hex;

public class HexBinary {

    /** Bytes as upper-case hex text. */
    public static String encode(byte[] data) {
        return Hex.toHexString(data).toUpperCase();
    }

    /** Hex text (either case) as bytes; an odd length or a non-hex character is refused. */
    public static byte[] decode(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex);
        }
        return Hex.decode(hex);
    }
}
