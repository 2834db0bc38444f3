/*
 * Holds five permission flags read by Gson from the capitalised keys of a JSON Allowed object.
 * Each field is a primitive boolean, so a key the reply leaves out reads back as false.
 */
package com.ralmedex.java.lib.connection.responsePos;

import com.google.gson.annotations.SerializedName;

public class Allowed {

    @SerializedName("Online")
    private boolean online;
    @SerializedName("Offline")
    private boolean offline;
    @SerializedName("Reversal")
    private boolean reversal;
    @SerializedName("Refund")
    private boolean refund;
    @SerializedName("Withdrawal")
    private boolean withdrawal;

    public boolean getOnline() {
        return online;
    }

    /**
     * The Boolean argument is unboxed into a primitive field, so passing null throws
     * NullPointerException; the same holds for the other Boolean setters here.
     */
    public void setOnline(Boolean value) {
        this.online = value;
    }

    public boolean getOffline() {
        return offline;
    }

    public void setOffline(Boolean value) {
        this.offline = value;
    }

    public boolean getReversal() {
        return reversal;
    }

    public void setReversal(Boolean value) {
        this.reversal = value;
    }

    public boolean getRefund() {
        return refund;
    }

    public boolean getWithdraw() {
        return withdrawal;
    }

}
