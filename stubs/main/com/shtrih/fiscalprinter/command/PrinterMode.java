// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.PrinterMode: printer mode (day opened or closed).
package com.shtrih.fiscalprinter.command;

public class PrinterMode {

    private final boolean dayOpened;

    public PrinterMode(boolean dayOpened) {
        this.dayOpened = dayOpened;
    }

    public boolean isDayOpened() {
        return dayOpened;
    }
}
