/*
 * Request of type INVOICE_GET naming an invoice by number and, if set, a transaction string, under
 * the keys Invoice and Transaction.
 */
package com.ralmedex.java.lib.connection.requestPos;

import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.connection.RequestPos;

@JsonSerializable
public class InvoiceGetRequest extends RequestPos {

    /**
     * Stays null unless setTransaction is called; no constructor takes it.
     */
    @JsonElement(key = "Transaction")
    private String transaction;

    @JsonElement(key = "Invoice")
    private long invoice;

    public InvoiceGetRequest() {
        super(RequestType.INVOICE_GET);
    }

    /**
     * Chains to this() so the request type is set before the invoice is stored.
     */
    public InvoiceGetRequest(long invoice) {
        this();

        this.invoice = invoice;
    }

    public long getInvoice() {
        return invoice;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setInvoice(long invoice) {
        this.invoice = invoice;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }
}
