package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

/**
 * Account login (/v2/internal/account/auth) by email and password or a Google token; the answer
 * holds the account id and the account token.
 */
public class AccountAuth {
  public String accountId;
  public String token;

  public static class Request extends CoreBaseRequest {
    public String email;
    public String password;
    public String googleAuthToken;
  }
}
