/*
 * Successful reply to an invoice lookup, deserialized by Gson with one field per capitalised JSON
 * key on top of what ResponseSuccess inherits. The Invoice copying constructor reads these
 * getters, so a field added here reaches Invoice only if that constructor copies it as well.
 * Session and Paid are wrappers and may be null; the long and int fields fall back to 0.
 */
package com.ralmedex.java.lib.connection.responsePos;

import com.google.gson.annotations.SerializedName;
import com.ralmedex.java.lib.connection.response.ResponseSuccess;

public class ResponseSuccessInvoiceGet extends ResponseSuccess {

    @SerializedName("Cancelable")
    private boolean cancelable;
    @SerializedName("Canceled")
    private boolean canceled;
    /**
     * Invoice number as a long; the copying constructor carries it into Invoice.invoice unchanged.
     */
    @SerializedName("Invoice")
    private long invoice;
    @SerializedName("Session")
    private Long session;
    @SerializedName("Amount")
    private long amount;
    /**
     * A plain int code here, unlike the Currency object that Group and ResponseSuccessSettings
     * hold.
     */
    @SerializedName("Currency")
    private int currency;
    @SerializedName("Date")
    private String date;
    @SerializedName("Expired")
    private String expired;
    @SerializedName("Type")
    private String type;
    @SerializedName("System")
    private String system;
    @SerializedName("Description")
    private String description;
    @SerializedName("Transaction")
    private String transaction;
    @SerializedName("Commission")
    private long commission;
    @SerializedName("Day")
    private String day;
    /**
     * The Boolean wrapper keeps three states: TRUE, FALSE, or null when the reply has no Paid key.
     */
    @SerializedName("Paid")
    private Boolean paid;
    @SerializedName("Reversible")
    private long reversible;
    @SerializedName("Reversed")
    private long reversed;
    @SerializedName("Refundable")
    private long refundable;
    @SerializedName("Refunded")
    private long refunded;
    @SerializedName("Reference")
    private long reference;
    @SerializedName("Authorization")
    private String authorization;
    @SerializedName("Receipt")
    private String receipt;

    private boolean reveal = false;

    public boolean isReveal() {
        return reveal;
    }

    public void setReveal(boolean reveal) {
        this.reveal = reveal;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public long getInvoice() {
        return invoice;
    }

    /**
     * Can return null; the Invoice copying constructor stores it into a Long field, so no unboxing
     * happens there.
     */
    public Long getSession() {
        return session;
    }

    public long getAmount() {
        return amount;
    }

    public int getCurrency() {
        return currency;
    }

    public String getDate() {
        return date;
    }

    public String getExpired() {
        return expired;
    }

    public String getType() {
        return type;
    }

    public String getSystem() {
        return system;
    }

    /**
     * Pequeña descripcion de la invoice
     */
    public String getDescription() {
        return description;
    }

    public String getTransaction() {
        return transaction;
    }

    public long getCommission() {
        return commission;
    }

    public String getDay() {
        return day;
    }

    /**
     * Cuando vale TRUE la factura ha sido efectivamente pagada.
     */
    public Boolean getPaid() {
        return paid;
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

    public long getReference() {
        return reference;
    }

    public String getAuthorization() {
        return authorization;
    }

    public String getReceipt() {
        return receipt;
    }
}
