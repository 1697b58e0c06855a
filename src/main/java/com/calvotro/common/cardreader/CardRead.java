/*
 * Records card reads as rows in the card-read content provider: add inserts a row for a UUID,
 * marked unprocessed and stamped with the current time, and setProcessed later sets that row's
 * processed flag.
 */
package com.calvotro.common.cardreader;

import android.content.ContentValues;
import android.content.Context;

import java.util.UUID;

public class CardRead {
  private final Context context;

  public CardRead(Context context) {
    this.context = context;
  }

  public void add(UUID cardReadUuid) {
    ContentValues contentValues = new ContentValues();
    contentValues.put(CardReadContract.CardReadColumns.UUID, cardReadUuid.toString());
    contentValues.put(CardReadContract.CardReadColumns.PROCESSED, false);
    contentValues.put(CardReadContract.CardReadColumns.TIME, System.currentTimeMillis());
    context.getContentResolver().insert(CardReadContract.CardRead.CONTENT_URI, contentValues);
  }

  /** Set the associated cardread as now processed */
  public boolean setProcessed(UUID cardReadUuid) {
    ContentValues contentValues = new ContentValues();
    contentValues.put(CardReadContract.CardReadColumns.PROCESSED, true);
    // Returns true when at least one row matched the UUID. An unknown UUID updates nothing and
    // gives false.
    return context.getContentResolver().update(CardReadContract.CardRead.CONTENT_URI, contentValues, CardReadContract.CardReadColumns.UUID + "=?", new String[] { cardReadUuid.toString() }) != 0;
  }

}
