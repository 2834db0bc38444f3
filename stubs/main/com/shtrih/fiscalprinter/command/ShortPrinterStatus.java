// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.ShortPrinterStatus: short status (battery voltage).
package com.shtrih.fiscalprinter.command;

public class ShortPrinterStatus {

    private final double batteryVoltage;

    public ShortPrinterStatus(double batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public double getBatteryVoltage() {
        return batteryVoltage;
    }
}
