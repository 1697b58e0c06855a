/*
 * Builds content URIs for the customers provider under the com.calvotro.customers authority. There
 * is one URI for summary rows and one for data rows. Each can be scoped to an account through
 * query parameters, and data rows can also be selected by a token.
 */
package com.calvotro.sdk.v1.customer;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The engine's customers provider: a summary row per customer and its data rows (key, value), per merchant,
 * chosen by account or token query parameters.
 */
public final class CustomerContract {

  public static final String AUTHORITY = "com.calvotro.customers";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  private CustomerContract() {
  }

  private static Uri withAccount(Uri uri, Account account) {
    return uri.buildUpon().appendQueryParameter("account_name", account.name)
        .appendQueryParameter("account_type", account.type).build();
  }

  public static final class Summary implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "summary");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }
  }

  public static final class Data implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "data");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    public static Uri contentUriWithToken(String token) {
      return CONTENT_URI.buildUpon().appendQueryParameter("token", token).build();
    }
  }
}
