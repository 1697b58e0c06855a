package com.calvotro.core.api;

import com.calvotro.core.CoreBaseRequest;

/**
 * The password reset the server mails to an account's address.
 */
public class ForgotPassword {

  public static class Request extends CoreBaseRequest {
    public String emailAddress;
  }
}
