package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

/**
 * Sets the owner's PIN. The answer carries nothing the device reads; a body means success.
 */
public class NewOwnerPin {
  public static class Request extends CoreBaseRequest {
    public String pin;
  }
}
