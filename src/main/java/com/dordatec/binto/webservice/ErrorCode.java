package com.dordatec.binto.webservice;

import android.content.Context;

import com.dordatec.binto.R;

/**
 * An error code with its message, as the server sends it; NONE means the operation succeeded.
 * The two local errors carry string resources, so they can be shown in the user's language.
 */
public class ErrorCode {

	/**
	 * A plain code, not an ErrorCode: compare it with getCode().
	 */
	public static final int NONE = 0;

	public static final ErrorCode UNKOWN_ERROR = new ErrorCode(-1, "Unknown error");
	public static final ErrorCode CONNECTION_ERROR = new ErrorCode(-2, "Connection error");

	private int code;
	private String message;

	public ErrorCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getLoclizableMessage(Context context) {
		// Compared by identity, so only the two constants get translated text. An ErrorCode built
		// with the same code keeps its own message.
		if (this == UNKOWN_ERROR) {
			return context.getString(R.string.error_unknown);
		} else if (this == CONNECTION_ERROR) {
			return context.getString(R.string.error_connection);
		}
		return message;
	}
}
