/*
 * Summary of one group of invoices, filled by Gson from capitalised JSON keys plus a startOfGroup
 * flag that callers set through its setter. Invoices and Amount are primitive ints, so a missing
 * key reads as 0, while Currency is a nested object that stays null when absent.
 */
package com.ralmedex.java.lib.connection.responsePos;

import com.google.gson.annotations.SerializedName;

public class Group {

    @SerializedName("Type")
    private String type;
    @SerializedName("System")
    private String system;
    @SerializedName("Description")
    private String description;
    @SerializedName("Invoices")
    private int invoices;
    @SerializedName("Amount")
    private int amount;
    @SerializedName("Currency")
    private Currency currency;

    private boolean startOfGroup;

    public boolean isStartOfGroup() {
        return startOfGroup;
    }

    public void setStartOfGroup(boolean startOfGroup) {
        this.startOfGroup = startOfGroup;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getDescription() {
        return description;
    }

    public int getInvoices() {
        return invoices;
    }

    public int getAmount() {
        return amount;
    }

    public Currency getCurrency() {
        return currency;
    }

}
