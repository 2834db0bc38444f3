package com.ralmedex.java.lib.connection.responsePos;

/**
 * "Description" object of the terminal settings; the app reads nothing from it.
 */
public class Description {
}
