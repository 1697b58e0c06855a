package com.calvotro.common.http;

import com.calvotro.common.AppException;

/**
 * The server answered with an HTTP status other than 200 (and other than a 499 error body). The
 * message is the response body; a 503 with Retry-After carries the delay the server asked for.
 */
public class JsonHttpClientException extends AppException {
  private final int statusCode;
  private final int retryAfterSeconds;

  public JsonHttpClientException(int statusCode, String message) {
    this(statusCode, message, null, 0);
  }

  public JsonHttpClientException(int statusCode, String message, String body, int retryAfterSeconds) {
    super(body == null ? message : message + ": " + body);
    this.statusCode = statusCode;
    this.retryAfterSeconds = retryAfterSeconds;
  }

  public int getStatusCode() {
    return statusCode;
  }

  /** 0 when the server gave no retry delay. */
  public int getRetryAfterSeconds() {
    return retryAfterSeconds;
  }
}
