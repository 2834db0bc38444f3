/*
 * Marks error responses and adds no fields or behaviour to Response.
 */
package com.ralmedex.java.lib.connection.response;

public class ResponseError extends Response {
}
