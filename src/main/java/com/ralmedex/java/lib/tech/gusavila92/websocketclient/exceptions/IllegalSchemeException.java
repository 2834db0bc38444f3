/*
 * An IllegalArgumentException subtype whose only constructor passes its message to the parent.
 */
package com.ralmedex.java.lib.tech.gusavila92.websocketclient.exceptions;

public class IllegalSchemeException extends IllegalArgumentException {

    public IllegalSchemeException(String msg) {
        super(msg);
    }
}
