package com.ralmedex.java.lib.connection.requestWallet;

import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.connection.RequestWallet;

import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.spongycastle.util.encoders.Base64;

/**
 * Регистрация кошелька по номеру телефона. Key stays null until encode supplies the app public key.
 */
@JsonSerializable
public class RegisterRequest extends RequestWallet {

    @JsonElement(key = "Phone")
    String phone;

    @JsonElement(key = "Pin")
    String pin;

    @JsonElement(key = "Platform")
    String platform;

    @JsonElement(key = "Device")
    String device;

    @JsonElement(key = "Date")
    String date;

    @JsonElement(key = "Agreement")
    boolean agreement;

    @JsonElement(key = "Version")
    int version;

    @JsonElement(key = "Key")
    String key;

    public RegisterRequest(String phone, String pin, String platform, String device, Date date, boolean agreement, int version) {
        this(RequestType.REGISTER);
        this.phone = phone;
        this.pin = pin;
        this.platform = platform;
        this.device = device;
        this.date = date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
        this.agreement = agreement;
        this.version = version;
    }

    RegisterRequest(RequestType requestType) {
        super(requestType);
    }

    /**
     * Key holds the Base64 text of the public key's encoded bytes.
     */
    @Override
    protected void encode(PublicKey publicKey) {
        key = Base64.toBase64String(publicKey.getEncoded());
    }
}
