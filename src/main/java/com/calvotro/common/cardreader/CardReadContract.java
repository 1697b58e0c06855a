/*
 * Defines the content provider authority, the card-read table's column names, and its content URI
 * and MIME types, which CardRead uses to insert and update rows.
 */
package com.calvotro.common.cardreader;

import android.net.Uri;
import android.provider.BaseColumns;

public class CardReadContract {
  public static final String AUTHORITY = "com.calvotro.cardread";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  public interface CardReadColumns {
    String UUID = "uuid";
    String PROCESSED = "processed";
    String TIME = "time";
  }

  public static final class CardRead implements BaseColumns, CardReadColumns {
    private CardRead() {}

    public static final String CONTENT_DIRECTORY = "cardread";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/cardread";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/cardread";
  }
}
