/*
 * Receives one receipt line: parseCommandData decodes the data as CP1251 and drops the command
 * prefix, and toString returns that line, or null if decoding failed.
 */
package com.ru.ingenico.jarcus2;

import java.io.UnsupportedEncodingException;

class Print extends Command {
    
    private String receiptLine;
    
    public Print() {
        cmdType = CommandType.PRINT;
    }
    
    @Override
    public void parseCommandData(byte[] data) {
        receiptLine = null;
        
        try {
            receiptLine = new String(data, "CP1251").substring(cmdType.length());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public String toString() {
        return receiptLine;
    }

}
