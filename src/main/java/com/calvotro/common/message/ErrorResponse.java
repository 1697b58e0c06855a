package com.calvotro.common.message;

/**
 * Error body the server sends with HTTP 499: an app-level code and its message.
 */
public class ErrorResponse {
  public int code;
  public String message;

  public ErrorResponse() {
  }

  public ErrorResponse(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
