/*
 * Signals a failure while building or sending a multipart request. Because it is an IOException it
 * passes through the same throws clauses, and the constructors without text use a fixed default
 * message.
 */
package com.calvotro.http;

import java.io.IOException;

public class MultipartRequestException extends IOException {

	private static final String DEFAULT_MESSAGE = "error processing multipart request";

	public MultipartRequestException() {
		super(DEFAULT_MESSAGE);
	}

	public MultipartRequestException(String text) {
		super(text);
	}

	public MultipartRequestException(String text, Throwable cause) {
		super(text, cause);
	}
	
	public MultipartRequestException(Throwable cause) {
		super(DEFAULT_MESSAGE, cause);
	}
}
