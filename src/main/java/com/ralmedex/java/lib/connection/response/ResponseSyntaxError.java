/*
 * Marks syntax error responses and adds nothing to Response.
 */
package com.ralmedex.java.lib.connection.response;

public class ResponseSyntaxError extends Response {
}
