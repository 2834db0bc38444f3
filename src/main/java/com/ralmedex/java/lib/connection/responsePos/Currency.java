/*
 * Currency descriptor that Gson fills from the keys Code, Brief and Fractional, with plain getters
 * and setters.
 */
package com.ralmedex.java.lib.connection.responsePos;

import com.google.gson.annotations.SerializedName;

public class Currency {

    /**
     * The fields are wrapper types, so a key absent from the JSON reads back as null rather than
     * 0.
     */
    @SerializedName("Code")
    private Integer code;
    @SerializedName("Brief")
    private String brief;
    @SerializedName("Fractional")
    private Integer fractional;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public Integer getFractional() {
        return fractional;
    }

    public void setFractional(Integer fractional) {
        this.fractional = fractional;
    }

}
