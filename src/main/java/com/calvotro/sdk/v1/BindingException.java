package com.calvotro.sdk.v1;

/**
 * The connector could not bind to its service.
 */
public class BindingException extends Exception {

  public BindingException(String message) {
    super(message);
  }
}
