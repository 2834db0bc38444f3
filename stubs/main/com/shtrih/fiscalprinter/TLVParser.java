// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.TLVParser: reads TLV records (tag u16 LE, length u16 LE, value).
package com.shtrih.fiscalprinter;

public class TLVParser {

    private TLVItems items = new TLVItems();

    public void parse(byte[] data) throws Exception {
        items = new TLVItems();
        int pos = 0;
        while (pos < data.length) {
            if (pos + 4 > data.length) throw new Exception("TLV: неполный заголовок записи");
            int tag = (data[pos] & 0xFF) | ((data[pos + 1] & 0xFF) << 8);
            int len = (data[pos + 2] & 0xFF) | ((data[pos + 3] & 0xFF) << 8);
            pos += 4;
            if (pos + len > data.length) throw new Exception("TLV: длина " + len + " за концом данных, тег " + tag);
            byte[] value = new byte[len];
            System.arraycopy(data, pos, value, 0, len);
            pos += len;
            items.add(new TLVItem(TLVTag.find(tag), value));
        }
    }

    public TLVItems getItems() {
        return items;
    }
}
