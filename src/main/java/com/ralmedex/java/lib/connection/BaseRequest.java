/*
 * Base of outgoing requests. Each instance gets a process-wide increasing id and a name, and its
 * ID, Request and Subject fields go to JSON through toJson and the reflective converter.
 * Subclasses override encode(PublicKey) to change their data before sending.
 */
package com.ralmedex.java.lib.connection;

import com.ralmedex.java.lib.annotation.JsonElement;
import com.ralmedex.java.lib.annotation.JsonSerializable;

import java.security.PublicKey;

/**
 * Requête de base sérialisée en json
 */
@JsonSerializable
public abstract class BaseRequest {
	@JsonElement(key = "ID")
	private long requestId;

	@JsonElement(key = "Request")
	private String requestName;

	@JsonElement(key = "Subject")
	private String subject;

	/**
	 * Shared by all requests and only changed inside the synchronized getRequestIdd, so ids start
	 * at 1 and no two requests in one process get the same id.
	 */
	private static long requestIds = 0;

	public BaseRequest(String requestName) {
		this.requestId = getRequestIdd();
		this.requestName = requestName;
	}

	protected void setSubject(String subject) {
		this.subject = subject;
	}

	protected long getRequestId() {
		return requestId;
	}

	
	private static synchronized long getRequestIdd() {
		requestIds++;
		return requestIds;
	}

	protected void encode(PublicKey key) {
	}

	/**
	 * Turns Base64 key text into a key first; a null text or a parse failure leaves the request
	 * unchanged.
	 */
	protected void encode(String publicKey) {
		if (publicKey != null) {

			try {
				encode(RsaKey.getPublicKeyFromBase64(publicKey));
			} catch (Exception e) {
			}
		}
	}

	void encodeData(PublicKey publicKey) {
		if (publicKey != null) {
			encode(publicKey);
		} else {
			System.out.println("encodeData publicKey = null");
		}
	}

	final String toJson() {
		return ObjectToJsonConverter.convertToJson(BaseRequest.this);
	}

	String getSubject() {
		return subject;
	}
}
