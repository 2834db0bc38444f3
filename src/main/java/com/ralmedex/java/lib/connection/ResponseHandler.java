/*
 * Receives a parsed response with its request and routes it to one overridable callback chosen by
 * its runtime type. Every callback is empty by default, and each call is wrapped so that an
 * exception is printed rather than passed on. The expected success type comes from the constructor
 * argument or from a subclass's generic argument.
 */
package com.ralmedex.java.lib.connection;

import com.ralmedex.java.lib.connection.response.ResponseError;
import com.ralmedex.java.lib.connection.response.ResponseInternetError;
import com.ralmedex.java.lib.connection.response.ResponseSuccess;
import com.ralmedex.java.lib.connection.response.ResponseSyntaxError;

import java.lang.reflect.ParameterizedType;

public abstract class ResponseHandler<T extends BaseResponse> {
	private BaseRequest baseRequest;
	private BaseResponse baseResponse;
	private Class<T> prefferedType = null;

	public ResponseHandler() {
		// For a subclass declared like new ResponseHandler<MyResponse>(){}, T resolves to
		// MyResponse; a raw subclass leaves prefferedType null.
		if (this.getClass().getGenericSuperclass() != null && this.getClass().getGenericSuperclass() instanceof ParameterizedType)
			prefferedType = (Class<T>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public ResponseHandler(Class<T> prefferedType) {
		this.prefferedType = prefferedType;
	}

	protected BaseRequest getBaseRequest() {
		return baseRequest;
	}

	Class<T> getPrefferedType() {
		return prefferedType;
	}

	final BaseResponse getBaseResponse() {
		return baseResponse;
	}


	void handleResponse(BaseResponse response, BaseRequest request) {
		// The last response and request are kept here, so getBaseRequest inside a callback returns
		// the request that produced this response.
		this.baseResponse = response;
		this.baseRequest = request;

		// Without a preferred type, the class of the first successful response is adopted and kept
		// for later calls.
		if (prefferedType == null && baseResponse instanceof ResponseSuccess) {
			try {
				// Once this is set, later responses of exactly this class go to
				// handleResponseSuccess.
				prefferedType = (Class<T>) baseResponse.getClass();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// Runs first for every response, including a null one, before the single type-specific
			// callback.
			handleOnExecuted(baseResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (baseResponse == null) {
			try {
				// A null response comes from parseJsonString when Gson mapping fails.
				handleNullResponse();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (prefferedType == null && baseResponse instanceof ResponseSuccess) {
				try {
					handleRalmedexResponse((ResponseSuccess) baseResponse);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (prefferedType == baseResponse.getClass()) {
				try {
					// Reached only when the class matches exactly; a subclass of the expected type
					// goes to the later branches.
					handleResponseSuccess((T) baseResponse);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (baseResponse instanceof ResponseInternetError) {
				try {
					handleResponseInternetError((ResponseInternetError) baseResponse);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (baseResponse instanceof ResponseSyntaxError) {
				try {
					handleResponseSyntaxError((ResponseSyntaxError) baseResponse);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (baseResponse instanceof ResponseError) {
				try {
					handleResponseError((ResponseError) baseResponse);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					// Fallback for any other class; a response that is not a ResponseSuccess makes
					// this cast throw, and the exception is printed.
					handleRalmedexResponse((ResponseSuccess) baseResponse);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void handleResponseSuccess(T response) {
	}

	public void handleOnExecuted(BaseResponse response) {
	}

	public void handleRalmedexResponse(ResponseSuccess response) {
	}


	public void requestCancelledByUser() {
	}


	public void handleNullResponse() {

	}

	public void handleResponseError(ResponseError responseError) {
	}

	public void handleResponseInternetError(ResponseInternetError responseInternetError) {
	}

	public void handleResponseSyntaxError(ResponseSyntaxError responseSyntaxError) {
	}
}
