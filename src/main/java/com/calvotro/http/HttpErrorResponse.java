/*
 * Holds an error code and message as an immutable pair, with named constants for the code values
 * it is compared against.
 */
package com.calvotro.http;

public class HttpErrorResponse {
  public static final int INVALID_CREDENTIALS = 2;
  public static final int INVALID_DEVICE_ID = 3;
  public static final int DEPRECATED_CLIENT = 4;
  public static final int MISSING_REQUIRED_FIELD = 5;
  public static final int MISSING_DEVICE = 6;
  public static final int PROVIDE_MERCHANT_CODE = 7;
  public static final int MISSING_AUTH_TOKEN = 8;
  public static final int REFUND_KNOWN_ERROR = 17;

  private final int mCode;
  private final String mMessage;

  public HttpErrorResponse(int code, String message) {
    mCode = code;
    mMessage = message;
  }

  public int getCode() {
    return mCode;
  }

  public String getMessage() {
    return mMessage;
  }

  /**
   * Prints the runtime class name and both fields, e.g.
   * com.calvotro.http.HttpErrorResponse{Code=2, Message='bad'}.
   */
  @Override
  public String toString() {
    return getClass().getName() + "{" +
      "Code=" + mCode +
      ", Message='" + mMessage + '\'' +
      '}';
  }
}
