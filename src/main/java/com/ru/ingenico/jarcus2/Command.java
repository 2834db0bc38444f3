/*
 * Base type for terminal commands. The server sets dialog mode, user data, the cancel flag and the
 * standby flag on an instance, then calls parseCommandData. It sends getCommandAsBuffer unless
 * waitForDialogResult returns true.
 */
package com.ru.ingenico.jarcus2;

/**
 * This Arcus Commands class implements endpoint for communication with terminal during particular transaction
 */
abstract class Command {

    public static final byte ITEM_SEPARATOR = 0x1b;
    /**
     * Capacity of the request buffer that ArcusServer.startTransaction builds.
     */
    public static final int MAX_FRAME_SIZE = 2048;

    public static final String RESPONSE_OK = "OK";
    public static final String RESPONSE_ERROR = "ER";
    public static final String RESPONSE_CANCEL = "CANCEL";

    protected boolean dialogsEnabled = false;
    protected boolean interrupt;
    /**
     * Subclass constructors replace NONE with their own type, which the factory then uses as the
     * cache key.
     */
    protected CommandType cmdType = CommandType.NONE;
    protected UserAuth userAuth;
    /**
     * The server overwrites this with its own setting after every parse.
     */
    protected boolean standbyEnabled = true;

    public void enableDialogs(boolean value) {
        this.dialogsEnabled = value;
    }

    public void setUserAuth(UserAuth userAuth) {
        this.userAuth = userAuth;
    }

    public UserAuth getUserAuth() {
        return userAuth;
    }

    public void parseCommandData(byte[] commandData) {
    }

    /**
     * The default reply is the two ASCII bytes "OK".
     */
    public byte[] getCommandAsBuffer() {
        return RESPONSE_OK.getBytes();
    }

    public boolean waitForDialogResult() {
        return false;
    }

    public void setInterruptTransaction(boolean interruptTransaction) {
        this.interrupt = interruptTransaction;
    }

    public CommandType getCommandType() {
        return cmdType;
    }

    public void setStandbyEnabled(boolean standbyEnabled) {
        this.standbyEnabled = standbyEnabled;
    }
}
