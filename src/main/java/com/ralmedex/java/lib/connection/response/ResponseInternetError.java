/*
 * Error response built at once from a message and numeric code.
 */
package com.ralmedex.java.lib.connection.response;

public class ResponseInternetError extends Response {

    public ResponseInternetError(String msg,int errCode) {
        setResponseData(msg,errCode);
    }
}
