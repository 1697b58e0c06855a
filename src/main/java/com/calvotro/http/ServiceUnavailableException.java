/*
 * Adds the Retry-After value to a 503 error, converted to an absolute Unix time in seconds.
 */
package com.calvotro.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServiceUnavailableException extends HttpResponseException {
	
	private static final SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	private final long retryAfterSeconds;
	
	public ServiceUnavailableException(final String reasonPhrase, final String errorBody, final String retryAfter) {
		super(503, reasonPhrase, errorBody);
		retryAfterSeconds = parseRetryAfter(retryAfter);
	}

	/**
	 * Returns a point in time, not a delay; subtracting the current epoch seconds gives the
	 * remaining wait.
	 */
	public long getRetryAfter() {
		return retryAfterSeconds;
	}
	
	/**
	 * Accepts either delta seconds or an HTTP date. With now at 1000 s, an input of 120 gives
	 * 1120, and a date is converted to its epoch seconds. Null or unparseable input gives -1.
	 */
	private static long parseRetryAfter(final String retryAfter) {
		if (retryAfter == null) {
			return -1;
		}
		long now = System.currentTimeMillis() / 1000;
		long futureTime = -1;
		try {
			futureTime = now + Integer.parseInt(retryAfter);
		} catch (NumberFormatException e) {
			try {
				futureTime = parseHttpDate(retryAfter).getTime() / 1000;
			} catch (ParseException ex) {
				// ignore
			}
		}
		return futureTime;
	}
	
	private static Date parseHttpDate(final String input) throws ParseException {
		return HTTP_DATE_FORMAT.parse(input);
	}
}
