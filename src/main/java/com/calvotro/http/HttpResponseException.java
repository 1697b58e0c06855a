/*
 * Represents a failed HTTP call as an IOException that carries the status code, reason phrase and
 * raw error body. The message is formed from the status and the phrase, for example 404 Not Found.
 * Only a status of 499 with a non-null body is parsed as JSON into a structured error of code and
 * message; in every other case that structured error stays null.
 */
package com.calvotro.http;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponseException extends IOException {

	private static final long serialVersionUID = 7186627969477257933L;
	private final int mStatusCode;
	private final String mReasonPhrase;
	private final String mErrorBody;
	private final HttpErrorResponse mErrorResponse;
	
	public HttpResponseException(final int statusCode, final String reasonPhrase, final String errorBody) {
		super(statusCode + " " + reasonPhrase);
		mStatusCode = statusCode;
		mReasonPhrase = reasonPhrase;
		mErrorBody = errorBody;
		HttpErrorResponse response = null;
		// Fields missing from the JSON fall back to optInt's 0 and optString's empty string. A
		// body that is not a JSON object is logged and leaves the structured error null.
		if (mStatusCode == 499 && mErrorBody != null) {
			try {
				final JSONObject json = new JSONObject(mErrorBody);
				final int code = json.optInt("code");
				final String message = json.optString("message");
				response = new HttpErrorResponse(code, message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mErrorResponse = response;
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}
	
	public String getReasonPhrase() {
		return mReasonPhrase;
	}
	
	public String getErrorBody() {
		return mErrorBody;
	}
	
	public HttpErrorResponse getErrorResponse() {
		return mErrorResponse;
	}
	
	@Override
	public String toString() {
		return getClass().getName() + "{StatusCode=" + mStatusCode + ", ReasonPhrase='" + mReasonPhrase + "', ErrorBody=" + mErrorBody + "}";
	}
}
