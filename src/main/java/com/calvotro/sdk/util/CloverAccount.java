package com.calvotro.sdk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The merchant account the engine keeps in AccountManager.
 */
public class CloverAccount {

  public static final String CLOVER_ACCOUNT_TYPE = "com.calvotro.account";

  private CloverAccount() {
  }

  /** The first merchant account on the device, or null when no merchant has been added. */
  public static Account getAccount(Context context) {
    Account[] accounts = AccountManager.get(context).getAccountsByType(CLOVER_ACCOUNT_TYPE);
    return accounts.length > 0 ? accounts[0] : null;
  }
}
