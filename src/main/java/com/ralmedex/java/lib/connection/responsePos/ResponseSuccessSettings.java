/*
 * Settings reply read by Gson, bundling QR text, currency, session, invoice number, serial, a
 * static flag and the nested Allowed, Limits and Description objects.
 */
package com.ralmedex.java.lib.connection.responsePos;

import com.google.gson.annotations.SerializedName;
import com.ralmedex.java.lib.connection.response.ResponseSuccess;

public class ResponseSuccessSettings extends ResponseSuccess {

    @SerializedName("QR")
    private String qR;
    @SerializedName("Currency")
    private Currency currency;
    /**
     * Long wrapper, so null when absent, while the invoice number below defaults to 0.
     */
    @SerializedName("Session")
    private Long session;
    @SerializedName("Invoice")
    private long invoice;
    @SerializedName("Serial")
    private String serial;
    /**
     * Named _static because static is a Java keyword; the annotation maps it to the Static key,
     * and the wrapper is null when that key is absent.
     */
    @SerializedName("Static")
    private Boolean _static;
    @SerializedName("Allowed")
    private Allowed allowed;
    @SerializedName("Limits")
    private Limits limits;
    @SerializedName("Description")
    private Description description;

    /**
     * Returns the same qR field as getQR.
     */
    public String getqR() {
        return qR;
    }

    public Currency getCurrency() {
        return currency;
    }

    public Long getSession() {
        return session;
    }

    public long getInvoice() {
        return invoice;
    }

    public String getSerial() {
        return serial;
    }

    public String getQR() {
        return qR;
    }

    public Boolean getStatic() {
        return _static;
    }

    public Allowed getAllowed() {
        return allowed;
    }

    public Limits getLimits() {
        return limits;
    }

    public Description getDescription() {
        return description;
    }
}
