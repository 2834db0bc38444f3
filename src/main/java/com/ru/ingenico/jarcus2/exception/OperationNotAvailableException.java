package com.ru.ingenico.jarcus2.exception;

/**
 * This exception is throws for operations, which not available for
 * initialized connection.
 */
public class OperationNotAvailableException extends Exception {
}
