/*
 * Answers every permission query by delegating to AccountAuthenticator, passing the device account
 * and the permission's enum name. It caches nothing, so each call reflects the authenticator's
 * current answer. The overloads without a package name leave identifying the caller to
 * AccountAuthenticator.
 */
package com.calvotro.engine.app;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.sdk.util.CloverAccount;

/**
 * AppPermissions implementation using the account authenticator's permission checks
 */
public class TokenAppPermissions extends AppPermissions {
  protected TokenAppPermissions(Context context) {
    super(context);
  }

  @Override
  public boolean isAllowed(String packageName, Permission permission) {
    // The permission is passed by its enum constant name, so these names must match the strings
    // the authenticator checks.
    return AccountAuthenticator.hasPermission(this.context,
        getAccount(), permission.name(), packageName);
  }

  @Override
  public boolean isAllowed(Permission permission) {
    return AccountAuthenticator.hasPermission(this.context,
        getAccount(), permission.name());
  }

  @Override
  public void checkAllowed(String packageName, Permission permission) throws SecurityException {
    // Denial surfaces as the SecurityException thrown by AccountAuthenticator.checkPermission;
    // nothing is returned.
    AccountAuthenticator.checkPermission(this.context,
        getAccount(), permission.name(), packageName);
  }

  @Override
  public void checkAllowed(Permission permission) throws SecurityException {
    AccountAuthenticator.checkPermission(this.context,
        getAccount(), permission.name());
  }

  private Account getAccount() {
    // The account is looked up again on every check.
    return CloverAccount.getAccount(this.context);
  }
}
