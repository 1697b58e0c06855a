/*
 * Marks a network failure as an AppException; the endpoint callback builds one from the failure
 * message alone.
 */
package com.calvotro.common.http;

import com.calvotro.common.AppException;

public class NetworkErrorException extends AppException {
  public NetworkErrorException() {
  }

  public NetworkErrorException(Throwable e) {
    super(e);
  }

  public NetworkErrorException(String string) {
    super(string);
  }
}
