// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.DeviceMetrics: device model number (19 Mobile-F, 152 Nano-F, 45 Azur-01F on the cash core).
package com.shtrih.fiscalprinter.command;

public class DeviceMetrics {

    private final int model;

    public DeviceMetrics(int model) {
        this.model = model;
    }

    public int getModel() {
        return model;
    }

    public boolean isShtrihMobile() {
        return model == 19;
    }

    public boolean isShtrihNano() {
        return model == 152;
    }

    public boolean isCashCore() {
        return model == 45;
    }
}
