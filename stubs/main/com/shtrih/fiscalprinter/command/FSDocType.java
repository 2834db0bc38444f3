// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.FSDocType: type of the document open in the fiscal storage (0 = none).
package com.shtrih.fiscalprinter.command;

public class FSDocType {

    private final int value;

    public FSDocType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
