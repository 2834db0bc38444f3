// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.PrinterTime: printer clock time.
package com.shtrih.fiscalprinter.command;

public class PrinterTime {

    private final int hour, min, sec;

    public PrinterTime(int hour, int min, int sec) {
        this.hour = hour;
        this.min = min;
        this.sec = sec;
    }

    public int getHour() {
        return hour;
    }

    public int getMin() {
        return min;
    }

    public int getSec() {
        return sec;
    }
}
