/*
 * Holds the fields of a server reply, which Gson fills from the keys ID, Reply, Error, Errno and
 * Subject. parseJsonString turns a raw body and HTTP code into a concrete response. A non-200 code
 * or unparsable JSON gives an internet error. A positive Errno gives a syntax error when Reply is
 * absent and an error otherwise. Anything else is read as the preferred type or as a plain
 * success.
 */
package com.ralmedex.java.lib.connection;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ralmedex.java.lib.connection.response.Response;
import com.ralmedex.java.lib.connection.response.ResponseError;
import com.ralmedex.java.lib.connection.response.ResponseInternetError;
import com.ralmedex.java.lib.connection.response.ResponseSuccess;
import com.ralmedex.java.lib.connection.response.ResponseSyntaxError;

import java.lang.reflect.Type;
import java.security.PrivateKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Réponse de base du serveur
 */
public abstract class BaseResponse {

	@SerializedName("ID")
	private long id;

	@SerializedName("Reply")
	private String reply;

	@SerializedName("Error")
	private String error;

	@SerializedName("Errno")
	private int errNo;

	@SerializedName("Subject")
	private String subject;

	/* ******************* Variables locales ******************* */
	private String responseMessage;

	/**
	 * Has no SerializedName, so Gson still fills it from a body key named responseCode; otherwise
	 * it stays 0 until setResponseData.
	 */
	private int responseCode;

	/* ******************* Methodes ******************* */
	public BaseResponse() {
	}

	/**
	 * An absent Errno leaves Gson's default of 0, so a reply without that key counts as a success.
	 */
	public boolean isSuccess() {
		return errNo == 0;
	}

	public int getErrNo() {
		return errNo;
	}

	public String getError() {
		return error;
	}


	protected void setResponseData(String responseMessage, int responseCode) {
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}
	/**
	 * Methode appele lors de la reception de la reponse
	 *
	 * @param prefferedType precised type of argument
	 */
	static <T extends Response> BaseResponse parseJsonString(String stringMessage, Integer responseCode, Class<T> prefferedType) {

		// A null code skips this check; for example, 404 returns an internet error without the
		// body being read as JSON.
		if (responseCode != null && responseCode != 200)
			return new ResponseInternetError(stringMessage, responseCode);


		try {
			Integer errNo = null;
			String reply = null;
			try {
				// This org.json pass only picks the class that Gson will fill next, so a malformed
				// body is caught here before any mapping.
				JSONObject object = new JSONObject(stringMessage);
				if (object.has("Errno"))
					errNo = object.getInt("Errno");
				if (object.has("Reply"))
					reply = object.getString("Reply");
			} catch (JSONException j) {
				return new ResponseInternetError(stringMessage, responseCode != null ? responseCode : 0);
			}
			BaseResponse response;
			// An Errno of 0 or below, or none at all, falls through to the success branch.
			if (errNo != null && errNo > 0) {
				if (reply == null)
					response = new Gson().fromJson(stringMessage, ResponseSyntaxError.class);
				else
					response = new Gson().fromJson(stringMessage, ResponseError.class);
			} else {
				if (prefferedType == null) {
					response = new Gson().fromJson(stringMessage, ResponseSuccess.class);
				} else {
					response = (Response) new Gson().fromJson(stringMessage, (Type) prefferedType);
				}
			}

			// The raw body and the code are kept on every parsed response. A null responseCode
			// keeps the code already held by the response.
			response.setResponseData(stringMessage, responseCode != null ? responseCode : response.responseCode);
			return response;
		} catch (Exception e) {
			// A Gson mapping failure, such as a value of the wrong type for a field, is printed
			// and the method returns null.
			e.printStackTrace();
		}
		return null;
	}


	public String getSubject() {
		return subject;
	}


	protected void decode(PrivateKey pkey) {
	}

}
