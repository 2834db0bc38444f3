// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.util.Hex: hex text of bytes, as kkm/Shtrih54 uses it.
package com.shtrih.util;

public class Hex {

    public static String toHex2(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data == null) return "";
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
