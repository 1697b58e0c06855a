/*
 * Looks up the cardholder name stored for a payment through a content provider query, returning
 * null when the id is null, no row matches or the query fails.
 */
package com.calvotro.common2.cardholdername;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.calvotro.common.analytics.ALog;

public class CardholderNames {

  private final Context context;

  public CardholderNames(Context context) {
    this.context = context;
  }

  public String getCardholderName(final String paymentId) {
    if (paymentId == null) return null;

    final ContentResolver contentResolver = context.getContentResolver();

    Cursor c = null;
    try {
      c = contentResolver.query(CardholderNamesContract.CardholderNames.CONTENT_URI,
          null,
          "payment_id=?",
          new String[] {paymentId},
          null);
      if (c != null && c.moveToFirst()) {
        // Only the first matching row is read; any further rows for the same payment are ignored.
        return c.getString(c.getColumnIndex("cardholder_name"));
      }
      return null;
    }
    catch (Exception e) {
      // The failure is logged and turned into null rather than thrown.
      ALog.w(this, e, "unable to get card holder name");
      return null;
    }
    finally {
      if (c != null) {
        c.close();
      }
    }
  }
}
