/*
 * Request of type WITHDRAW carrying amount, invoice, session and token. The only constructor takes
 * no arguments, so every value must be filled through a setter.
 */
package com.ralmedex.java.lib.connection.requestPos;

import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.connection.RequestPos;

@JsonSerializable
public class WithdrawRequest extends RequestPos {

    @JsonElement(key = "Amount")
    private long amount;

    @JsonElement(key = "Invoice")
    private long invoice;

    /**
     * Primitive long, so it holds 0 until setSession is called.
     */
    @JsonElement(key = "Session")
    private long session;

    @JsonElement(key = "Token")
    private String token;

    public long getSession() {
        return session;
    }

    public void setSession(long session) {
        this.session = session;
    }

    /**
     * Sets only the request type; the numeric fields start at 0 and token at null.
     */
    public WithdrawRequest() {
        super(RequestType.WITHDRAW);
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
