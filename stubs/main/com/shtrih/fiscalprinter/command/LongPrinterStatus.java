// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.LongPrinterStatus: full printer status (INN, shift, clock, mode, submode: 1 = no paper).
package com.shtrih.fiscalprinter.command;

public class LongPrinterStatus {

    private final String fiscalIDText;
    private final int currentShiftNumber;
    private final PrinterDate date;
    private final PrinterTime time;
    private final PrinterMode printerMode;
    private final int submode;

    public LongPrinterStatus(String fiscalIDText, int currentShiftNumber, PrinterDate date, PrinterTime time,
                             PrinterMode printerMode, int submode) {
        this.fiscalIDText = fiscalIDText;
        this.currentShiftNumber = currentShiftNumber;
        this.date = date;
        this.time = time;
        this.printerMode = printerMode;
        this.submode = submode;
    }

    public String getFiscalIDText() {
        return fiscalIDText;
    }

    public int getCurrentShiftNumber() {
        return currentShiftNumber;
    }

    public PrinterDate getDate() {
        return date;
    }

    public PrinterTime getTime() {
        return time;
    }

    public PrinterMode getPrinterMode() {
        return printerMode;
    }

    public int getSubmode() {
        return submode;
    }
}
