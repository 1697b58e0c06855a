package com.calvotro.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PrintersDiscoverContract {
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.printers_discover");

  public static final class PrintersDiscover implements BaseColumns {

    public static final Uri CONTENT_URI =
        Uri.withAppendedPath(AUTHORITY_URI, "printers_discover");
  }
}
