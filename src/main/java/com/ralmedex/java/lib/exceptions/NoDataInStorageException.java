/*
 * Unchecked exception, with or without a message, thrown by SecuritySettings when a required
 * storage entry is absent.
 */
package com.ralmedex.java.lib.exceptions;

public class NoDataInStorageException extends RuntimeException {

 public NoDataInStorageException(String detailMessage) {
  super(detailMessage);
 }

 public NoDataInStorageException() {
  super();
 }
}
