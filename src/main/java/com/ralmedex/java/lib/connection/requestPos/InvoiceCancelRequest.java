/*
 * Request of type INVOICE_CANCEL carrying one invoice number under the key Invoice.
 */
package com.ralmedex.java.lib.connection.requestPos;

import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.connection.RequestPos;

@JsonSerializable
public class InvoiceCancelRequest extends RequestPos {

    @JsonElement(key = "Invoice")
    private long invoice;

    public InvoiceCancelRequest() {
        super(RequestType.INVOICE_CANCEL);
    }

    /**
     * Chains to this() so the type is set; the no-argument form leaves invoice at 0.
     */
    public InvoiceCancelRequest(long invoice) {
        this();

        this.invoice = invoice;
    }

    public long getInvoice() {
        return invoice;
    }
}
