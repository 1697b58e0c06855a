package com.calvotro.sdk.v3.cash;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The engine's cash provider: the cash events (drawer adds, removals, counts) of a merchant, chosen by
 * account query parameters.
 */
public final class CashContract {

  public static final String AUTHORITY = "com.calvotro.cash";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  private CashContract() {
  }

  public static final class CashEvent implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "cashevent");

    public static Uri contentUriWithAccount(Account account) {
      return CONTENT_URI.buildUpon().appendQueryParameter("account_name", account.name)
          .appendQueryParameter("account_type", account.type).build();
    }
  }
}
