package com.dordatec.binto.webservice;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance of this class represents the result of a webservice.
 * It contains the returned object or null if webservice didn't return one, and the error code.
 * @param <T> the type of returned object, or Void if returned object is null.
 */
public class WebServiceResponse<T> {
	
	private static final String TAG = "WebServiceResponse";
	
	private T response;
	
	private ErrorCode errorCode;

	
	public WebServiceResponse(ErrorCode errorCode, T response) {
		this.errorCode = errorCode;
		this.response = response;
	}



	public T getResponse() {
		return response;
	}
	
	
	/**
	 * Note: We need an ErrorCode instance instead of int because it is not guaranteed a parse
	 * succeeded.
	 * Note: ErrorCode instance with error code NONE will be returned if operation succeeded.
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}
	
	
	/**
	 * Determines if response is valid based on error code.
	 */
	public boolean isValid() {
		// Throws a NullPointerException if the instance was built with a null error code, since
		// getErrorCode() is dereferenced without a check.
		return (getErrorCode().getCode() == ErrorCode.NONE);
	}
	
	
	/**
	 * Extracts error code from json object.
	 * In case of failure to parse json object, returns unknown error.
	 * @param json JSONObject object.
	 * @return ErrorCode instance representing the error code contained in json.
	 */
	public static ErrorCode getErrorCode(JSONObject json) {
		// A missing "error" object, a missing or non-integer "code", or a missing "message" all
		// count as parse failures and yield UNKOWN_ERROR rather than null.
		ErrorCode errorCode = null;
		try {
			JSONObject errors = json.getJSONObject("error");
			int code = errors.getInt("code");
			String description = errors.getString("message");
			errorCode = new ErrorCode(code, description);
		
		} catch (JSONException jsone) {
			// Failed to parse json object
			Log.d(TAG, "Failed to parse json object");
			// UNKOWN_ERROR is a shared constant, so every parse failure returns the same instance.
			errorCode = ErrorCode.UNKOWN_ERROR;
		}
		return errorCode;
	}
}
