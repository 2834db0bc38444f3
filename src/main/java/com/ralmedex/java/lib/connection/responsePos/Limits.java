package com.ralmedex.java.lib.connection.responsePos;

/**
 * "Limits" object of the terminal settings; the app reads nothing from it.
 */
public class Limits {
}
