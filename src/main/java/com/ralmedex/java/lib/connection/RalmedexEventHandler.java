/*
 * Callback handed to the socket connection when it is created.
 */
package com.ralmedex.java.lib.connection;

import com.ralmedex.java.lib.connection.responseWallet.EventConfirm;

public interface RalmedexEventHandler {
    void handleEvent(EventConfirm eventConfirm);

    void deactivateEvent();
}
