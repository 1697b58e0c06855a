package com.calvotro.sdk.v1.printer;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The engine's printers provider (com.calvotro.printers), one database per account: devices (uuid, type,
 * name, mac, ip), categories (device_uuid, category) and category_devices, their join. Every URI names its
 * account; a devices URI marked sync also sends the change to the server.
 */
public final class PrinterContract {

  public static final String AUTHORITY = "com.calvotro.printers";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  private static final String PARAM_SYNC = "sync";

  private PrinterContract() {
  }

  public static boolean isSync(Uri uri) {
    return Boolean.parseBoolean(uri.getQueryParameter(PARAM_SYNC));
  }

  /** Builds a table's URI for an account, marked sync on request. */
  public static class UriBuilder {
    private final Uri base;
    private Account account;
    private boolean sync;

    UriBuilder(Uri base) {
      this.base = base;
    }

    public UriBuilder account(Account account) {
      this.account = account;
      return this;
    }

    public UriBuilder sync(boolean sync) {
      this.sync = sync;
      return this;
    }

    public Uri build() {
      Uri.Builder b = base.buildUpon();
      if (account != null) {
        b.appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type);
      }
      if (sync) {
        b.appendQueryParameter(PARAM_SYNC, "true");
      }
      return b.build();
    }
  }

  public static final class Devices implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "devices");

    public static final class UriBuilder extends PrinterContract.UriBuilder {
      public UriBuilder() {
        super(CONTENT_URI);
      }
    }
  }

  public static final class Categories implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "categories");

    public static final class UriBuilder extends PrinterContract.UriBuilder {
      public UriBuilder() {
        super(CONTENT_URI);
      }
    }
  }

  public static final class DeviceCategories implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "category_devices");

    public static final class UriBuilder extends PrinterContract.UriBuilder {
      public UriBuilder() {
        super(CONTENT_URI);
      }
    }
  }
}
