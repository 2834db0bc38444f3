/*
 * Checked exception signalling that no terminal connection is available.
 */
package com.ru.ingenico.jarcus2.exception;

public class TerminalNotConnectedException extends Exception {

	private static final long serialVersionUID = -3564622810328695198L;

}
