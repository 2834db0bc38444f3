// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.TLVItem: one parsed TLV record and its value as text.
package com.shtrih.fiscalprinter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TLVItem {

    private final TLVTag tag;
    private final byte[] data;

    TLVItem(TLVTag tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    public TLVTag getTag() {
        return tag;
    }

    public byte[] getData() {
        return data;
    }

    private long le(int from) {
        long v = 0;
        for (int i = data.length - 1; i >= from; i--) v = (v << 8) | (data[i] & 0xFF);
        return v;
    }

    public String getText() {
        switch (tag.getType()) {
            case itByte:
            case itUInt16:
            case itUInt32:
                return String.valueOf(le(0));
            case itVLN:
                return BigDecimal.valueOf(le(0), 2).toPlainString();
            case itFVLN:
                if (data.length == 0) return "";
                return BigDecimal.valueOf(le(1), data[0] & 0xFF).toPlainString();
            case itUnixTime: {
                SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.format(new Date(le(0) * 1000L));
            }
            case itString:
                return new String(data, TLVWriter.CHARSET);
            default:
                return com.shtrih.util.Hex.toHex2(data);
        }
    }
}
