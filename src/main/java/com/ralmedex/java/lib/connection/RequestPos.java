/*
 * Base for requests whose name is the string form of a requestPos RequestType value.
 */
package com.ralmedex.java.lib.connection;

import com.ralmedex.java.lib.connection.requestPos.RequestType;

public abstract class RequestPos extends BaseRequest {
	public RequestPos(RequestType requestPosType) {
		super(requestPosType.toString());
	}
}
