// Stand-in for org.apache.xerces.impl.dv.util.HexBin (Apache Xerces): only the members jarcus2 calls.
// decode(String,int), which no Xerces release has, packs a digit string into exactly len BCD bytes, left-padded with zeros.
package org.apache.xerces.impl.dv.util;

public final class HexBin {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String encode(byte[] data) {
        if (data == null) return null;
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }

    /** Hex text to bytes; null for null, odd length or a non-hex character (as Xerces). */
    public static byte[] decode(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Digit string to exactly len bytes of BCD, left-padded: ("12345", 6) gives 00 00 00 01 23 45. */
    public static byte[] decode(String digits, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < len * 2; i++) sb.append('0');
        sb.append(digits);
        return decode(sb.substring(sb.length() - len * 2));
    }
}
