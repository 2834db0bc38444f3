// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.FSDocumentInfo: a document found in the fiscal storage by number (type 2 = shift-open report).
package com.shtrih.fiscalprinter.command;

public class FSDocumentInfo {

    private final int documentType;
    private final FSDateTime dateTime;

    public FSDocumentInfo(int documentType, FSDateTime dateTime) {
        this.documentType = documentType;
        this.dateTime = dateTime;
    }

    public int getDocumentType() {
        return documentType;
    }

    public FSDateTime getDateTime() {
        return dateTime;
    }
}
