/*
 * Maps each request kind to its path string: toString returns the path, and fromString turns a
 * path back into its constant.
 */
package com.ralmedex.java.lib.connection.requestPos;

public enum RequestType {
    SERVICE_ACTIVATE("pos/service/activate"),
    SERVICE_SETTINGS("pos/service/settings"),
    SEARCH("pos/invoice/search"),
    INVOICE_GET("pos/invoice/get"),
    PAYMENT_ONLINE("pos/payment/online"),
    PAYMENT_OFFLINE("pos/payment/offline"),
    INVOICE_CANCEL("pos/invoice/cancel"),
    REVERSAL("pos/payment/reversal"),
    REFUND("pos/payment/refund"),
    Z_REPORT("pos/invoice/session"),
    WITHDRAW("pos/payment/withdrawal"),
    PAYMENT_INTERNET("pos/payment/internet");

    private String jsonName;

    RequestType(String jsonName) {
        this.jsonName = jsonName;
    }

    /**
     * Returns the fully qualified class name of this enum.
     */
    public static String getClassName() {
        return RequestType.class.getName();
    }

    @Override
    public String toString() {
        return jsonName;
    }

    /**
     * Matches on the path, not the constant name: "pos/payment/refund" gives REFUND, while
     * "REFUND", an unknown string or null gives null.
     */
    public static RequestType fromString(String name) {
        for (RequestType r : RequestType.values()) {
            if (r.toString().equals(name)) {
                return r;
            }
        }

        return null;
    }
}
