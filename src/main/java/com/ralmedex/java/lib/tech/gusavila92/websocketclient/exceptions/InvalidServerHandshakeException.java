/*
 * A RuntimeException subtype that only forwards a message, with no extra state.
 */
package com.ralmedex.java.lib.tech.gusavila92.websocketclient.exceptions;

public class InvalidServerHandshakeException extends RuntimeException {

    public InvalidServerHandshakeException(String msg) {
        super(msg);
    }
}
