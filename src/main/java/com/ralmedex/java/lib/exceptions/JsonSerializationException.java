/*
 * Unchecked exception carrying only a detail message, so callers need not declare or catch it.
 */
package com.ralmedex.java.lib.exceptions;

public class JsonSerializationException extends RuntimeException {

 private static final long serialVersionUID = 1L;

 public JsonSerializationException(String detailMessage) {
  super(detailMessage);
 }
}
