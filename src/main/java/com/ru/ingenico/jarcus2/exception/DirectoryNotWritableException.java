/*
 * Checked exception with no message or fields, signalling an unwritable directory.
 */
package com.ru.ingenico.jarcus2.exception;

public class DirectoryNotWritableException extends Exception {
}
