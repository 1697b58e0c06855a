/*
 * Defines the provider authority, the column names and the content URI of the analytics table,
 * plus a helper that scopes that URI to an account.
 */
package com.calvotro.common.analytics;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

public final class AnalyticsContract {
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.analytics");

    public interface AnalyticsColumns {
        String UUID = "uuid";
        String JSON = "json";
    }

    public static final class Analytics implements BaseColumns, AnalyticsColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "analytics");

        public static Uri contentUriWithAccount(Account account) {
            Uri.Builder builder = CONTENT_URI.buildUpon();
            // A null account leaves CONTENT_URI unchanged; otherwise the account name and type are
            // added as query parameters.
            if (account != null) {
                builder.appendQueryParameter("account_name", account.name);
                builder.appendQueryParameter("account_type", account.type);
            }
            return builder.build();
        }
    }
}
