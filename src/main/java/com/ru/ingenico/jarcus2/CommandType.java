/*
 * Maps the ASCII header at the front of a raw terminal command to a CommandType, with NONE as the
 * fallback. Each constant stores its header as bytes. getCommandType tries the constants in
 * declaration order and returns the first whose header matches at the given offset. Parsers then
 * call length to skip that header before reading the payload.
 */
package com.ru.ingenico.jarcus2;

import com.ru.ingenico.jarcus2.utils.ArrayUtils;

enum CommandType {

    TRACE("TRACE:"),
    PRINT("PRINT:"),
    PING("PING:"),
    STATUS("STATUS:"),
    STORERC("STORERC:"),
    I344("I344:"),
    DEVICE_OPEN("DEVICEOPEN:"),
    DEVICE_CLOSE("DEVICECLOSE:"),
    IOCTL("IOCTL:"),
    CONNECT("CONNECT:"),
    DISCONNECT("DISCONNECT:"),
    WRITE("WRITE:"),
    READ("READ:"),
    MENU("MENU:"),
    AMOUNT("AMOUNTENTRY:"),
    DATA_ENTRY("DATAENTRY:"),
    WARNING("WARNING:"),
    CARDREQ("CARDREQ:"),
    /**
     * Declared ahead of OUT_OF_ARCUS_END, so a command beginning "ENDTR" resolves here and not to
     * the shorter "END" header.
     */
    ENDTR("ENDTR"),
    YESNO("YESNO:"),
    BEGIN_TRANSACTION("BEGINTR:"),
    OPERATION_CONFIRMATION("OPDET:"),
    TIME_SYNC("TIMESYNC:"),
    TMSID("TMSID:"),
    TMSSCRIPT("TMSSCRIPT:"),
    DISPLAY("DISPLAY:"),
    CLR("CLEARDISP:"),
    DSPINV("DISPINV:"),
    GETTAGS("GETTAGS:"),
    SETTAGS("SETTAGS:"),
    SPRESULT("SPRESULT:"),
    SPREQUEST("SPREQUEST:"),
    PAYMENT_GET_DATA("PAYMENTSGET:"),
    KEY("KEYREQ:"),
    WRITE_BARCODE("WRBARCODE:"),
    OUT_OF_ARCUS_SESSION("OOBSESSION:"),
    OUT_OF_ARCUS_START("START"),
    OUT_OF_ARCUS_CHECK("CHECK"),
    OUT_OF_ARCUS_END("END"),
    OUT_OF_ARCUS_CONTINUE("CONTINUE"),
    STANDBY("STANDBY"),
    NONE("NONE");
    private byte[] header;



    private CommandType(String header){
        this.header = header.getBytes();
    }

    /**
     * Header size in bytes, for example 10 for "DATAENTRY:"; parsers use it as the index where the
     * payload starts.
     */
    public int length(){
        return header.length;
    }

    private boolean isHeaderEqual(byte[] command){
        return ArrayUtils.startsWith(command, header);
    }

    private boolean isHeaderEqual(byte[] command, int startIndex){
        return ArrayUtils.startsWith(command, startIndex, header, 0);
    }

    public static CommandType getCommandType(byte[] command){
        return getCommandType(command, 0);
    }

    public static CommandType getCommandType(byte[] command, int startIndex){
        for(CommandType type : CommandType.values()){
            if(type.isHeaderEqual(command, startIndex)){
                return type;
            }
        }
        return NONE;

    }
}
