/*
 * Defines the names that callers and the trace count content provider share: the authority, the
 * table's column names, its content URI, and the MIME types for the whole table and for one row.
 */
package com.calvotro.engine.crash;

import android.net.Uri;
import android.provider.BaseColumns;

public final class TraceCountContract {
  public TraceCountContract() {
  }

  public static final String AUTHORITY = "com.calvotro.tracecount";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  public interface AnalyticsColumns {
    public static final String TRACE = "trace";
    public static final String COUNT = "count";
    public static final String TIME = "time";
  }

  public static final class TraceCount implements BaseColumns, AnalyticsColumns {
    private TraceCount() {
    }

    public static final String CONTENT_DIRECTORY = "tracecount";
    public static final Uri CONTENT_URI
      = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);
    public static final String CONTENT_TYPE
      = "vnd.android.cursor.dir/" + CONTENT_DIRECTORY;
    public static final String CONTENT_ITEM_TYPE
      = "vnd.android.cursor.item/" + CONTENT_DIRECTORY;
  }
}
