// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.GCNGenerator: goods code (tag 1162) for marked goods: 2-byte type, 6-byte GTIN (big-endian), then the serial in ASCII.
package com.shtrih.fiscalprinter;

import java.nio.charset.Charset;

public class GCNGenerator {

    private static byte[] generate(int type, long gtin, String serial) {
        byte[] s = serial.getBytes(Charset.forName("US-ASCII"));
        byte[] r = new byte[8 + s.length];
        r[0] = (byte) (type >> 8);
        r[1] = (byte) type;
        for (int i = 0; i < 6; i++) r[2 + i] = (byte) (gtin >> (8 * (5 - i)));
        System.arraycopy(s, 0, r, 8, s.length);
        return r;
    }

    public static byte[] generate02(long gtin, String serial) {
        return generate(0x02, gtin, serial);
    }

    public static byte[] generate03(long gtin, String serial) {
        return generate(0x03, gtin, serial);
    }

    public static byte[] generate05(long gtin, String serial) {
        return generate(0x05, gtin, serial);
    }
}
