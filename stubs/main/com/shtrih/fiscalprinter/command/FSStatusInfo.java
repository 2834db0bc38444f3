// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.FSStatusInfo: fiscal storage status (last document number, open document type).
package com.shtrih.fiscalprinter.command;

public class FSStatusInfo {

    private final long docNumber;
    private final FSDocType docType;

    public FSStatusInfo(long docNumber, FSDocType docType) {
        this.docNumber = docNumber;
        this.docType = docType;
    }

    public long getDocNumber() {
        return docNumber;
    }

    public FSDocType getDocType() {
        return docType;
    }
}
