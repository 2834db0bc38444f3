// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.DocumentTLV: a fiscal storage document as TLV bytes.
package com.shtrih.fiscalprinter;

public class DocumentTLV {

    private final byte[] tlv;

    public DocumentTLV(byte[] tlv) {
        this.tlv = tlv;
    }

    public byte[] getTLV() {
        return tlv;
    }
}
