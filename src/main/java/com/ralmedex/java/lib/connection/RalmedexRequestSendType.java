/*
 * Chooses which channels a request may use: the socket only, HTTP only, or either.
 */
package com.ralmedex.java.lib.connection;

public enum  RalmedexRequestSendType {
    ONLY_SOCKET,
    ONLY_HTTP,
    ANY;
}
