package com.ru.ingenico.jarcus2.exception;

/**
 * Exception is throws in case of any unsolvable errors during
 * Unpacking TLV buffer.
 *
 */
public class IllegalTlvBufferException extends Exception {

	/**
	 * Contructs new exception with specified error message
	 * @param errorMessage error message
	 */
	public IllegalTlvBufferException(String errorMessage) {
		// The message is the only detail passed on, and no cause is chained.
		super(errorMessage);
	}

}
