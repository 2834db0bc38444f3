/*
 * Builds the activation request: subject, secret and serial are set in the constructor, while Key
 * is filled only when encode receives a public key.
 */
package com.ralmedex.java.lib.connection.requestPos;

import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;
import com.ralmedex.java.lib.connection.RequestPos;

import java.security.PublicKey;

import org.spongycastle.util.encoders.Base64;

@JsonSerializable
public class ActivationRequest extends RequestPos {

    @JsonElement(key = "Key")
    private String key;

    @JsonElement(key = "Secret")
    private String secret;

    @JsonElement(key = "Serial")
    private String serial;

    public ActivationRequest(String subject, String secret, String serial) {
        super(RequestType.SERVICE_ACTIVATE);

        setSubject(subject);

        this.secret = secret;
        this.serial = serial;
    }

    @Override
    protected void encode(PublicKey publicKey) {
        // Key becomes the Base64 text of publicKey.getEncoded(), and stays null until encode runs.
        key = Base64.toBase64String(publicKey.getEncoded());
    }
}
