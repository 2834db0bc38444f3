/*
 * Marks success responses; every responsePos reply class shown extends it.
 */
package com.ralmedex.java.lib.connection.response;

public class ResponseSuccess extends Response {
}
