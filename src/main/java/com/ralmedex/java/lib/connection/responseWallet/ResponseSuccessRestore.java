package com.ralmedex.java.lib.connection.responseWallet;

import com.ralmedex.java.lib.connection.response.ResponseSuccess;

/**
 * Ответ на восстановление кошелька; the caller needs only its type.
 */
public class ResponseSuccessRestore extends ResponseSuccess {
}
