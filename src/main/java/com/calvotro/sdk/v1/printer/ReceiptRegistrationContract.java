package com.calvotro.sdk.v1.printer;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The engine's receipt registration provider (com.calvotro.receipt_registration), one database per account:
 * registration rows (package, uri) naming the content another app adds to printed receipts.
 */
public final class ReceiptRegistrationContract {

  public static final String AUTHORITY = "com.calvotro.receipt_registration";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  private ReceiptRegistrationContract() {
  }

  public static final class Registration implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "registration");

    public static final class UriBuilder {
      private Account account;

      public UriBuilder account(Account account) {
        this.account = account;
        return this;
      }

      public Uri build() {
        return CONTENT_URI.buildUpon().appendQueryParameter("account_name", account.name)
            .appendQueryParameter("account_type", account.type).build();
      }
    }
  }
}
