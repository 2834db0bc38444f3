/*
 * Builds a payment code from the prefix SDY, the pax id, a letter chosen by the online and offline
 * flags, and the transaction counter.
 */
package com.ralmedex.java.lib.util.pos;

import com.ralmedex.java.lib.connection.responsePos.Allowed;

public class Utils {
    public static String generateCodeForPayment(Allowed allowed, String paxId, long txCounter) {
        // Both flags or neither give X, online only gives N, offline only gives F; online-only
        // with id 7 and counter 12 yields SDY7N12.
        if (allowed.getOnline() && allowed.getOffline()) {
            return "SDY" + paxId + "X" + txCounter;
        } else if (allowed.getOnline()) {
            return "SDY" + paxId + "N" + txCounter;
        } else if (allowed.getOffline()) {
            return "SDY" + paxId + "F" + txCounter;
        } else {
            return "SDY" + paxId + "X" + txCounter;
        }
    }
}
