package com.calvotro.sdk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Gets the calling app's token for a merchant account from the engine's account authenticator (app token
 * type). Blocks, so it must not run on the main thread.
 */
public class CloverAuth {

  public static final String APP_TOKEN_TYPE = "com.calvotro.account.token.app";
  public static final String KEY_FORCE_VALIDATE = "force_validate";
  public static final String KEY_BASE_URL = "base_url";
  public static final String KEY_MERCHANT_ID = "merchant_id";
  public static final String KEY_APP_ID = "app_id";

  private CloverAuth() {
  }

  public static class AuthResult {
    public final String authToken;
    public final String baseUrl;
    public final String merchantId;
    public final String appId;

    public AuthResult(Bundle result) {
      authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
      baseUrl = result.getString(KEY_BASE_URL);
      merchantId = result.getString(KEY_MERCHANT_ID);
      appId = result.getString(KEY_APP_ID);
    }

    @Override
    public String toString() {
      return "AuthResult{authToken=" + (authToken != null ? "<set>" : null) + ", baseUrl=" + baseUrl
          + ", merchantId=" + merchantId + ", appId=" + appId + "}";
    }
  }

  public static AuthResult authenticate(Context context, Account account)
      throws OperationCanceledException, AuthenticatorException, IOException {
    return authenticate(context, account, false, null, null);
  }

  /**
   * @param forceValidateToken asks the authenticator to revalidate the token with the server
   * @param timeout how long to wait, or null to wait until the authenticator answers
   */
  public static AuthResult authenticate(Context context, Account account, boolean forceValidateToken,
      Long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException, IOException {
    Bundle options = new Bundle();
    options.putBoolean(KEY_FORCE_VALIDATE, forceValidateToken);
    android.accounts.AccountManagerFuture<Bundle> future = AccountManager.get(context)
        .getAuthToken(account, APP_TOKEN_TYPE, options, false, null, null);
    Bundle result = timeout != null ? future.getResult(timeout, unit) : future.getResult();
    if (result.getString(AccountManager.KEY_AUTHTOKEN) == null) {
      throw new AuthenticatorException("no token: " + result.getString(AccountManager.KEY_ERROR_MESSAGE));
    }
    return new AuthResult(result);
  }
}
