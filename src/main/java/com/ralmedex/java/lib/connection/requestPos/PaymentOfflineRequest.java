/*
 * Request of type PAYMENT_OFFLINE carrying invoice, amount, token and session under matching keys;
 * the values come either from the four-argument constructor or from the setters one by one.
 */
package com.ralmedex.java.lib.connection.requestPos;

import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.connection.RequestPos;

@JsonSerializable
public class PaymentOfflineRequest extends RequestPos {

    @JsonElement(key = "Invoice")
    private long invoice;

    @JsonElement(key = "Amount")
    private long amount;

    @JsonElement(key = "Token")
    private String token;

    /**
     * Primitive long, so an unset session holds 0, unlike the boxed Long session in SearchRequest,
     * which can be null.
     */
    @JsonElement(key = "Session")
    private long session;

    public long getSession() {
        return session;
    }

    public void setSession(long session) {
        this.session = session;
    }

    /**
     * Sets only the request type; the numeric fields start at 0 and token at null.
     */
    public PaymentOfflineRequest() {
        super(RequestType.PAYMENT_OFFLINE);
    }

    /**
     * Calls this() first so the type is set, then copies all four values unchecked.
     */
    public PaymentOfflineRequest(long invoice, long amount, String token, long session) {
        this();

        this.invoice = invoice;
        this.amount = amount;
        this.token = token;
        this.session = session;
    }

    public long getInvoice() {
        return invoice;
    }

    public long getAmount() {
        return amount;
    }

    public String getToken() {
        return token;
    }

    public void setInvoice(long invoice) {
        this.invoice = invoice;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
