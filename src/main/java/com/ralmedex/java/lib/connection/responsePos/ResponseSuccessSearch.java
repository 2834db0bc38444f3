/*
 * Search reply holding a total count and the matching Invoice objects, both read by Gson.
 */
package com.ralmedex.java.lib.connection.responsePos;

import com.google.gson.annotations.SerializedName;
import com.ralmedex.java.lib.connection.response.ResponseSuccess;

import java.util.ArrayList;

public class ResponseSuccessSearch extends ResponseSuccess {
    @SerializedName("Total")
    private Integer total;
    /**
     * Gson builds each Invoice from its JSON element; the list is null when the Invoices key is
     * absent.
     */
    @SerializedName("Invoices")
    private ArrayList<Invoice> invoices;

    public Integer getTotal() {
        return total;
    }

    public java.util.ArrayList<Invoice> getInvoices() {
        return invoices;
    }

}
