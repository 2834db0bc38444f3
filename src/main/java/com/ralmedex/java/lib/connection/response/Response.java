/*
 * Common parent type for responses; adds nothing to BaseResponse.
 */
package com.ralmedex.java.lib.connection.response;

import com.ralmedex.java.lib.connection.BaseResponse;

public class Response extends BaseResponse {
}
