package com.calvotro.sdk.v1;

/**
 * The service failed a request (a status that is neither success nor a client error).
 */
public class ServiceException extends Exception {

  public ServiceException(String message) {
    super(message);
  }
}
