package com.calvotro.sdk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The merchant account the engine keeps in AccountManager.
 */
public class CloverAccount {

  public static final String CLOVER_ACCOUNT_TYPE = "com.calvotro.account";
  /** Sticky broadcast of the active merchant (engine/MerchantFactory), with its account in extra "account". */
  static final String ACTION_MERCHANT = "com.calvotro.intent.action.MERCHANT";

  private CloverAccount() {
  }

  /**
   * The active merchant's account, as the last merchant broadcast names it; else the first merchant account on
   * the device; null when no merchant has been added.
   */
  public static Account getAccount(Context context) {
    Account[] accounts = AccountManager.get(context).getAccountsByType(CLOVER_ACCOUNT_TYPE);
    Intent active = context.getApplicationContext().registerReceiver(null, new IntentFilter(ACTION_MERCHANT));
    Account activeAccount = active != null ? (Account) active.getParcelableExtra("account") : null;
    for (Account account : accounts) {
      if (account.equals(activeAccount)) {
        return account;
      }
    }
    return accounts.length > 0 ? accounts[0] : null;
  }
}
