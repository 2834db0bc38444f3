// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.FSReadDayParameters: current shift parameters read from the fiscal storage.
package com.shtrih.fiscalprinter.command;

public class FSReadDayParameters extends PrinterCommand {

    private int dayStatus;
    private int receiptNumber;

    public void setSysPassword(int password) {
        setPassword(password);
    }

    public int getDayStatus() {
        return dayStatus;
    }

    public int getReceiptNumber() {
        return receiptNumber;
    }

    /** Заполняется драйвером по ответу ФН. */
    public void setResult(int dayStatus, int receiptNumber) {
        this.dayStatus = dayStatus;
        this.receiptNumber = receiptNumber;
    }
}
