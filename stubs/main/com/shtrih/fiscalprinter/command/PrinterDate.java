// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.PrinterDate: printer clock date.
package com.shtrih.fiscalprinter.command;

public class PrinterDate {

    private final int day, month, year;

    public PrinterDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
