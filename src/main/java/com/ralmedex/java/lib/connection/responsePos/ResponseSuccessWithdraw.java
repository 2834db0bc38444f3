/*
 * Adds nothing; inherits all fields and getters of ResponseSuccessPaymentOnline.
 */
package com.ralmedex.java.lib.connection.responsePos;

public class ResponseSuccessWithdraw extends ResponseSuccessPaymentOnline {

}
