package com.ralmedex.java.lib.connection.responsePos;

/**
 * One element of the "errors" list of a payment response; the app reads nothing from it.
 */
public class Error {
}
