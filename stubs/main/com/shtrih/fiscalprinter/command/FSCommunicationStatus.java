// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.FSCommunicationStatus: exchange with the fiscal data operator (unsent documents).
package com.shtrih.fiscalprinter.command;

public class FSCommunicationStatus {

    private final int unsentDocumentsCount;
    private final FSDateTime firstUnsentDocumentDateTime;

    public FSCommunicationStatus(int unsentDocumentsCount, FSDateTime firstUnsentDocumentDateTime) {
        this.unsentDocumentsCount = unsentDocumentsCount;
        this.firstUnsentDocumentDateTime = firstUnsentDocumentDateTime;
    }

    public int getUnsentDocumentsCount() {
        return unsentDocumentsCount;
    }

    public FSDateTime getFirstUnsentDocumentDateTime() {
        return firstUnsentDocumentDateTime;
    }
}
