/*
 * Base for requests whose name is the string form of a requestWallet RequestType value.
 */
package com.ralmedex.java.lib.connection;

import com.ralmedex.java.lib.connection.requestWallet.RequestType;

public abstract class RequestWallet extends BaseRequest {

	public RequestWallet(RequestType requestType) {
		super(requestType.toString());
	}
}
