/*
 * Request of type PAYMENT_INTERNET whose amount, invoice and token can only be filled through
 * setters, under the keys Amount, Invoice and Token.
 */
package com.ralmedex.java.lib.connection.requestPos;

import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.connection.RequestPos;

@JsonSerializable
public class PaymentInternetRequest extends RequestPos {

    @JsonElement(key = "Amount")
    private long amount;

    @JsonElement(key = "Invoice")
    private long invoice;

    @JsonElement(key = "Token")
    private String token;

    /**
     * The only constructor: amount and invoice start at 0 and token at null until their setters
     * are called.
     */
    public PaymentInternetRequest() {
        super(RequestType.PAYMENT_INTERNET);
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
