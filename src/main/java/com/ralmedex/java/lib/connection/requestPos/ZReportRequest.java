/*
 * Request of type Z_REPORT, whose path is pos/invoice/session, for one session number.
 */
package com.ralmedex.java.lib.connection.requestPos;

import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.connection.RequestPos;

@JsonSerializable
public class ZReportRequest extends RequestPos {

    /**
     * Defaults to 0 until setSession is called, since no constructor takes it.
     */
    @JsonElement(key = "Session")
    private long session;

    public ZReportRequest() {
        super(RequestType.Z_REPORT);
    }

    public long getSession() {
        return session;
    }

    public void setSession(long session) {
        this.session = session;
    }
}
