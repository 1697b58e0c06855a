package com.calvotro.sdk.v1;

/**
 * The service refused a request as the client's fault (a 4xx status).
 */
public class ClientException extends Exception {

  public ClientException(String message) {
    super(message);
  }
}
