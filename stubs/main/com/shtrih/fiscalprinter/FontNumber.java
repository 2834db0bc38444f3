// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.FontNumber: printer font number.
package com.shtrih.fiscalprinter;

public class FontNumber {

    private final int value;

    public FontNumber(int value) {
        this.value = value;
    }
}
