/*
 * Reuses every field and getter of ResponseSuccessPaymentOnline unchanged.
 */
package com.ralmedex.java.lib.connection.responsePos;

public class ResponseSuccessPaymentOffline extends ResponseSuccessPaymentOnline {
}
