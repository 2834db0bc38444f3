package com.ralmedex.java.lib.connection.responseWallet;

/**
 * "confirm" event pushed by the server over the socket; built by Gson from its "Data" object.
 */
public class EventConfirm {
}
