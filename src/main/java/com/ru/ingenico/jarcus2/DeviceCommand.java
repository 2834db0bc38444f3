/*
 * Shared base for the device open and close commands, holding the parsed device, which stays
 * UNKNOWN until a name matches.
 */
package com.ru.ingenico.jarcus2;

abstract class DeviceCommand extends Command {

    enum Device {
        PRINTER("PRINTER"),
        SOCKET("SOCKET"),
        UNKNOWN("");

        private String name;

        Device(String name) {
            this.name = name;
        }

        /**
         * Exact, case-sensitive match on the name; an empty or unmatched string yields UNKNOWN.
         */
        static Device getDeviceByName(String name) {
            for (Device device : Device.values()) {
                if (device.name.equals(name)) {
                    return device;
                }
            }
            return UNKNOWN;
        }
    }

    protected Device device = Device.UNKNOWN;

}
