package com.ralmedex.java.lib.connection.responseWallet;

import com.ralmedex.java.lib.connection.response.ResponseSuccess;

/**
 * Ответ на регистрацию кошелька; the caller needs only its type.
 */
public class ResponseSuccessRegister extends ResponseSuccess {
}
