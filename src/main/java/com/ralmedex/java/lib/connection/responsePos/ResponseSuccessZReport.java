package com.ralmedex.java.lib.connection.responsePos;

import com.google.gson.annotations.SerializedName;
import com.ralmedex.java.lib.connection.response.ResponseSuccess;

/**
 * Закрытие смены (сессии): total amount in kopecks and number of documents of the session.
 */
public class ResponseSuccessZReport extends ResponseSuccess {

    @SerializedName("Session")
    private long session;
    @SerializedName("Invoices")
    private int invoices;
    @SerializedName("Amount")
    private int amount;

    public long getSession() {
        return session;
    }

    public int getInvoices() {
        return invoices;
    }

    public int getAmount() {
        return amount;
    }
}
