package com.ralmedex.java.lib.connection.requestWallet;

import com.ralmedex.java.lib.annotation.JsonSerializable;

/**
 * Восстановление кошелька: the library sends it in place of a register refused with 804, with the
 * same values; the new app key is put by encode.
 */
@JsonSerializable
public class RestoreRequest extends RegisterRequest {

    public RestoreRequest(RegisterRequest registerRequest) {
        super(RequestType.RESTORE);
        phone = registerRequest.phone;
        pin = registerRequest.pin;
        platform = registerRequest.platform;
        device = registerRequest.device;
        date = registerRequest.date;
        agreement = registerRequest.agreement;
        version = registerRequest.version;
    }
}
