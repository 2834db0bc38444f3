/*
 * Request of type PAYMENT_ONLINE naming invoice, amount and session; unlike the offline and
 * internet payments it carries no token.
 */
package com.ralmedex.java.lib.connection.requestPos;

import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.connection.RequestPos;

@JsonSerializable
public class PaymentOnlineRequest extends RequestPos {

    @JsonElement(key = "Invoice")
    private long invoice;

    @JsonElement(key = "Amount")
    private long amount;

    /**
     * Primitive long, so it holds 0 rather than null when no session is given.
     */
    @JsonElement(key = "Session")
    private long session;

    public PaymentOnlineRequest() {
        super(RequestType.PAYMENT_ONLINE);
    }

    /**
     * Calls this() first so the type is fixed, then stores invoice, amount and session as given,
     * with no range checks.
     */
    public PaymentOnlineRequest(long invoice, long amount, long session) {
        this();

        this.invoice = invoice;
        this.amount = amount;
        this.session = session;
    }

    public long getInvoice() {
        return invoice;
    }

    public long getAmount() {
        return amount;
    }

    public long getSession() {
        return session;
    }

    public void setInvoice(long invoice) {
        this.invoice = invoice;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setSession(long session) {
        this.session = session;
    }
}
