package com.calvotro.common;

/**
 * Unchecked failure of the app's own work (configuration, I/O while talking to the server, ...).
 * The HTTP failures extend it; the cause, when there is one, tells what went wrong underneath.
 */
public class AppException extends RuntimeException {
  public AppException() {
  }

  public AppException(String message) {
    super(message);
  }

  public AppException(Throwable cause) {
    super(cause);
  }

  public AppException(String message, Throwable cause) {
    super(message, cause);
  }
}
