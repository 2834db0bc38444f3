// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.TLVItems: list of parsed TLV records.
package com.shtrih.fiscalprinter;

import java.util.ArrayList;
import java.util.List;

public class TLVItems {

    private final List<TLVItem> items = new ArrayList<TLVItem>();

    void add(TLVItem item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public TLVItem get(int index) {
        return items.get(index);
    }
}
