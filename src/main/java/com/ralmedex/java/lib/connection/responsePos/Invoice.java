/*
 * Invoice record built in one of two ways: Gson deserializes it from capitalised JSON keys, as in
 * the list inside ResponseSuccessSearch, or the second constructor copies it field by field from a
 * ResponseSuccessInvoiceGet. Besides the JSON data it carries a reveal flag that callers toggle
 * with setReveal. Amounts and totals are primitive longs that read as 0 when absent, while Session
 * and Paid are wrappers and may be null.
 */
package com.ralmedex.java.lib.connection.responsePos;

import com.google.gson.annotations.SerializedName;

public class Invoice {

    @SerializedName("Errno")
    private int errNo;
    @SerializedName("Cancelable")
    private boolean cancelable;
    @SerializedName("Canceled")
    private boolean canceled;
    @SerializedName("Invoice")
    private long invoice;
    @SerializedName("Session")
    private Long session;
    @SerializedName("Amount")
    private long amount;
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

    /**
     * No-argument constructor that Gson can use to create instances, so the field initializer for
     * reveal runs.
     */
    public Invoice() {
    }

    /**
     * Copies every value ResponseSuccessInvoiceGet exposes, reveal included; errNo is not assigned
     * here and stays 0. A null argument gives an Invoice with all defaults, the same as the empty
     * constructor.
     */
    public Invoice(ResponseSuccessInvoiceGet res) {
        if (res != null) {
            receipt = res.getReceipt();
            amount = res.getAmount();
            authorization = res.getAuthorization();
            cancelable = res.isCancelable();
            canceled = res.isCanceled();
            commission = res.getCommission();
            currency = res.getCurrency();
            date = res.getDate();
            day = res.getDay();
            description = res.getDescription();
            expired = res.getExpired();
            invoice = res.getInvoice();
            reference = res.getReference();
            refundable = res.getRefundable();
            refunded = res.getRefunded();
            reveal = res.isReveal();
            paid = res.getPaid();
            reversed = res.getReversed();
            reversible = res.getReversible();
            transaction = res.getTransaction();
            session = res.getSession();
            system = res.getSystem();
            type = res.getType();
        }
    }

    public boolean isReveal() {
        return reveal;
    }

    public void setReveal(boolean reveal) {
        this.reveal = reveal;
    }

    /**
     * Read from the Errno key during deserialization; 0 when the key is absent or when the object
     * came from the copying constructor.
     */
    public int getErrNo() {
        return errNo;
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
     * Wrapper type: null when the JSON had no Session key, or when the copied source held null.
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
        // Returns null when Paid was absent, so unboxing the result without a check can throw
        // NullPointerException.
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
