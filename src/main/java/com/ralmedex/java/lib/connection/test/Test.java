/*
 * Entry point whose main method is empty, so running it does nothing.
 */
package com.ralmedex.java.lib.connection.test;

public class Test {

	public static void main(String[] args) {
	}

}
