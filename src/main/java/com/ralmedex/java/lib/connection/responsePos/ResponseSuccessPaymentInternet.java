/*
 * Successful payment reply with invoice number, amounts, date and reversal and refund totals, read
 * by Gson from capitalised JSON keys and exposed through getters only. Amount and Commission are
 * Integer wrappers that may be null, whereas the reversal and refund totals are primitive longs
 * that default to 0.
 */
package com.ralmedex.java.lib.connection.responsePos;

import com.google.gson.annotations.SerializedName;
import com.ralmedex.java.lib.connection.response.ResponseSuccess;

public class ResponseSuccessPaymentInternet extends ResponseSuccess {


    /**
     * Integer here, unlike the long amounts in ResponseSuccessPaymentOnline, so callers that unbox
     * it must handle null.
     */
    @SerializedName("Amount")
    private Integer amount;
    @SerializedName("Commission")
    private Integer commission;
    @SerializedName("Invoice")
    private long invoice;
    @SerializedName("Date")
    private String date;
    @SerializedName("Type")
    private String type;
    @SerializedName("Description")
    private String description;
    /**
     * Null when the Paid key is absent, otherwise the paid flag exactly as sent.
     */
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

    public long getInvoice() {
        return this.invoice;
    }

    public Integer getAmount() {
        return amount;
    }

    public Integer getCommission() {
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
