package com.ralmedex.java.lib.connection.requestWallet;

/**
 * Each constant's string is the wallet endpoint name sent on the wire, and toString returns it.
 */
public enum RequestType {
    REGISTER("wallet/register"),
    RESTORE("wallet/restore");

    private String jsonName;

    RequestType(String jsonName) {
        this.jsonName = jsonName;
    }

    @Override
    public String toString() {
        return jsonName;
    }
}
