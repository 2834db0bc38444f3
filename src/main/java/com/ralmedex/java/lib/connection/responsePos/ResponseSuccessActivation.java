package com.ralmedex.java.lib.connection.responsePos;

import com.ralmedex.java.lib.connection.response.ResponseSuccess;

/**
 * No payload fields; the type alone carries the outcome.
 */
public class ResponseSuccessActivation extends ResponseSuccess {

}
