/*
 * Holds a barcode command's text: the payload decoded as CP1251 with the command-type prefix cut
 * off. The server concatenates these until the transaction ends.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

class Barcode extends Command {
    private String barcode;

    public Barcode() {
        cmdType = CommandType.WRITE_BARCODE;
    }

    @Override
    public void parseCommandData(byte[] commandData) {
        try {
            barcode = new String(commandData, "CP1251").substring( cmdType.length() );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return barcode != null ? barcode : "";
    }
}
