// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.TLVWriter: writes TLV records (tag u16 LE, length u16 LE, value; text in CP866 as the fiscal storage keeps it).
package com.shtrih.fiscalprinter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class TLVWriter {

    static final Charset CHARSET = Charset.forName("Cp866");

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void add(int tag, String value) {
        add(tag, value == null ? new byte[0] : value.getBytes(CHARSET));
    }

    public void add(int tag, byte[] value) {
        out.write(tag & 0xFF);
        out.write((tag >> 8) & 0xFF);
        out.write(value.length & 0xFF);
        out.write((value.length >> 8) & 0xFF);
        out.write(value, 0, value.length);
    }

    public byte[] getBytes() {
        return out.toByteArray();
    }
}
