/*
 * Successful payment reply that Gson fills from capitalised JSON keys plus a lowercase errors
 * list; ResponseSuccessPaymentOffline, ResponseSuccessPaymentWithdraw and ResponseSuccessWithdraw
 * extend it without changes. The amounts, totals and session are primitive longs, so absent keys
 * read as 0, while Paid is a wrapper that may be null.
 */
package com.ralmedex.java.lib.connection.responsePos;

import com.google.gson.annotations.SerializedName;
import com.ralmedex.java.lib.connection.response.ResponseSuccess;

import java.util.List;

public class ResponseSuccessPaymentOnline extends ResponseSuccess {
    /**
     * Mapped from the lowercase key errors, unlike the other keys, and stays null when the reply
     * has no such key, so check it before iterating.
     */
    @SerializedName("errors")
    private List<Error> errors = null;
    @SerializedName("Invoice")
    private long invoice;
    /**
     * Primitive long here, so a missing Session reads as 0 rather than null as in the Long-typed
     * session fields of the other replies.
     */
    @SerializedName("Session")
    private long session;
    @SerializedName("Amount")
    private long amount;
    @SerializedName("Commission")
    private long commission;
    @SerializedName("Date")
    private String date;
    @SerializedName("Type")
    private String type;
    @SerializedName("Description")
    private String description;
    @SerializedName("Paid")
    private Boolean paid;
    @SerializedName("Transaction")
    private String transaction;
    @SerializedName("Reversible")
    private long reversible;
    @SerializedName("Reversed")
    private long reversed;
    @SerializedName("Refundable")
    private long refundable;
    @SerializedName("Refunded")
    private long refunded;

    public List<Error> getErrors() {
        return errors;
    }

    public void setErrors(List<Error> errors) {
        this.errors = errors;
    }

    public long getInvoice() {
        return invoice;
    }

    public long getSession() {
        return session;
    }

    public long getAmount() {
        return amount;
    }

    public long getCommission() {
        return commission;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getPaid() {
        return paid;
    }

    public String getTransaction() {
        return transaction;
    }

    public long getReversible() {
        return reversible;
    }

    public long getReversed() {
        return reversed;
    }

    public long getRefundable() {
        return refundable;
    }

    public long getRefunded() {
        return refunded;
    }
}
