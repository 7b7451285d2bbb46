/*
 * Pins hex encoding, bitwise inversion and XOR, padding, number and amount formatting, byte-to-int
 * conversion and emptiness checks of StringUtil against fixed inputs and expected outputs.
 */
package com.seltarix.icm.csdlxy.sm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;

/** The hex, XOR, inverse, padding, formatting and conversion helpers of sm.StringUtil. */
public class StringUtilTest {

    private static final byte[] BYTES = {0x0f, (byte) 0xa0, 0x5a};

    @Test
    public void hex() {
        assertEquals("0fa05a", StringUtil.byteArray2hex(BYTES));
        assertEquals("0fa05a", StringUtil.byte2HexString(BYTES));
        // byteToStr is the only encoder here that gives upper case; both decoders take either
        // case.
        assertEquals("0FA05A", StringUtil.byteToStr(BYTES));
        assertArrayEquals(BYTES, StringUtil.hex2byteArray("0fa05a"));
        assertArrayEquals(BYTES, StringUtil.toByteArray("0FA05A"));
        // An odd-length hex string yields null rather than a partial array.
        assertNull(StringUtil.hex2byteArray("abc"));
    }

    @Test
    public void inverseAndXor() {
        // Each byte is inverted bit by bit: 0x0f becomes 0xF0, 0xa0 becomes 0x5F, 0x5a becomes
        // 0xA5.
        assertEquals("F05FA5", StringUtil.getInvHexStr("0fa05a"));
        assertEquals("FFEEDDCCBBAA9988", StringUtil.invertData("0011223344556677"));
        // All bytes are XORed together: 01^02^04^08^10 is 1F.
        assertEquals("1F", StringUtil.devolutionXOR("0102040810"));
        assertEquals("03", StringUtil.devolutionXOR("0102"));
        // Only the first two bytes are XORed, 1^3 and 2^3, so the third byte 9 is ignored.
        assertArrayEquals(new byte[]{2, 1}, StringUtil.BitXor(new byte[]{1, 2, 9}, new byte[]{3, 3}, 2));
    }

    @Test
    public void paddingAndFormatting() {
        assertEquals("0007", StringUtil.append("7", "0", 4, true));
        assertEquals("7000", StringUtil.append("7", "0", 4, false));
        // Text already longer than the target length comes back unchanged, not cut.
        assertEquals("12345", StringUtil.append("12345", "0", 4, true));
        assertNull(StringUtil.append(null, "0", 4, true));
        assertEquals("005", StringUtil.numFormat(5));
        // Thousands are grouped with commas, and both cases show two decimals.
        assertEquals("40,000.00", StringUtil.formatAmount("40000"));
        assertEquals("0.50", StringUtil.formatAmount("0.5"));
    }

    @Test
    public void conversionAndEmptiness() throws Exception {
        // Four bytes from offset 1 are read big-endian: 00 00 01 02 is 0x102, which is 258.
        assertEquals(258, StringUtil.bytesToInt(new byte[]{9, 0, 0, 1, 2}, 1));
        assertEquals(2, StringUtil.bytesToInt(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe}, 0));
        assertEquals("", StringUtil.obj2String(null));
        assertEquals("1.50", StringUtil.obj2String(new BigDecimal("1.50")));
        assertEquals("acc_code", StringUtil.camel2Line("accCode"));
        assertEquals("卡号", StringUtil.stream2Str(new ByteArrayInputStream("卡号".getBytes("UTF-8")), "UTF-8", -1));
        assertEquals("", StringUtil.nullStr(null));
        // Surrounding spaces are trimmed, and the text null counts as empty, while 0 does not.
        assertTrue(StringUtil.isEmpty(" null "));
        assertTrue(StringUtil.isEmpty((Object) null));
        assertTrue(StringUtil.isNull(" "));
        assertFalse(StringUtil.isEmpty("0"));
        assertEquals(32, StringUtil.getUuid().length());
    }
}
