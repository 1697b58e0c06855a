package com.calvotro.sdk.v1.printer;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.sdk.v1.Intents;

/**
 * Opens the cash drawer of the account's receipt printer through the engine's cash drawer provider.
 */
public final class CashDrawer {

  public static final String AUTHORITY = "com.calvotro.cash_drawer";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
  private static final String METHOD_POP = "POP_CASH_DRAWER_METHOD";

  private CashDrawer() {
  }

  public static void open(Context context, Account account) {
    Bundle extras = new Bundle();
    extras.putParcelable(Intents.EXTRA_ACCOUNT, account);
    context.getContentResolver().call(AUTHORITY_URI, METHOD_POP, null, extras);
  }
}
