/*
 * Handles a device-close request: the CP1251 text after the header names the device, and the reply
 * is "OK" only for PRINTER, as in "DEVICECLOSE:PRINTER", and "ER" for SOCKET or any unknown name.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

class DeviceClose extends DeviceCommand {

    public DeviceClose() {
        this.cmdType = CommandType.DEVICE_CLOSE;
    }

    @Override
    public void parseCommandData(byte[] command) {
        try {
            device = Device.getDeviceByName(new String(command, "CP1251").substring(cmdType.length()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] getCommandAsBuffer() {
        switch (device){
            case PRINTER: return "OK".getBytes();
        }
        return "ER".getBytes();
    }
}
