package com.calvotro.common.http;

import com.calvotro.common.AppException;
import com.calvotro.common.message.ErrorResponse;

/**
 * The server refused the request with an error body (HTTP 499): an app-level error code and message.
 */
public class RemoteAppException extends AppException {
  private final ErrorResponse errorResponse;

  public RemoteAppException(ErrorResponse errorResponse) {
    super(errorResponse == null ? null : errorResponse.getMessage());
    this.errorResponse = errorResponse;
  }

  public ErrorResponse getErrorResponse() {
    return errorResponse;
  }
}
