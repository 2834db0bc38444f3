/*
 * Request of type REFUND pointing back at an earlier payment by invoice, transaction string and
 * reference, with an amount and session. Its fields, keys and accessors match ReversalRequest;
 * only the type passed to the superclass differs.
 */
package com.ralmedex.java.lib.connection.requestPos;

import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.connection.RequestPos;

@JsonSerializable
public class RefundRequest extends RequestPos {

    @JsonElement(key = "Invoice")
    private long invoice;
    /**
     * The only nullable field; it stays null after the no-argument constructor until
     * setTransaction is called.
     */
    @JsonElement(key = "Transaction")
    private String transaction;
    @JsonElement(key = "Amount")
    private long amount;
    /**
     * Primitive long, so it defaults to 0 when set neither by the constructor nor by setReference.
     */
    @JsonElement(key = "Reference")
    private long reference;
    @JsonElement(key = "Session")
    private long session;

    public RefundRequest() {
        super(RequestType.REFUND);
    }

    /**
     * Chains to this() for the type, then stores each argument as given; amount, reference and
     * session are not checked for sign or zero.
     */
    public RefundRequest(long invoice, String transaction, long amount, long reference, long session) {
        this();
        this.invoice = invoice;
        this.transaction = transaction;
        this.amount = amount;
        this.reference = reference;
        this.session = session;
    }

    public long getInvoice() {
        return invoice;
    }

    public long getAmount() {
        return amount;
    }

    public long getReference() {
        return reference;
    }

    public long getSession() {
        return session;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setInvoice(long invoice) {
        this.invoice = invoice;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setReference(long reference) {
        this.reference = reference;
    }

    public void setSession(long session) {
        this.session = session;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }
}
