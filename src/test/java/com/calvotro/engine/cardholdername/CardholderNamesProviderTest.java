/*
 * Checks the cardholder-name content provider through ContentResolver and the CardholderNames
 * reader: one row per payment id, row URIs for query, update and delete, and a cap on the row
 * count. The cap test fills the provider's SQLite file directly before a last insert through the
 * provider, so the trim that insert causes can be measured by row ids.
 */
package com.calvotro.engine.cardholdername;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calvotro.common2.cardholdername.CardholderNames;
import com.calvotro.common2.cardholdername.CardholderNamesContract;
import com.calvotro.engine.EngineRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The cardholder names provider (com.calvotro.cardholder_name), as the payment apps reach it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CardholderNamesProviderTest {

  private static final Uri NAMES = CardholderNamesContract.CardholderNames.CONTENT_URI;

  @Rule
  public final EngineRule engine = new EngineRule();

  private Uri insert(String paymentId, String name) {
    ContentValues values = new ContentValues();
    values.put("payment_id", paymentId);
    values.put("cardholder_name", name);
    return engine.app.getContentResolver().insert(NAMES, values);
  }

  @Test
  public void keepsOneNamePerPaymentAndAnswersQueriesUpdatesAndDeletes() {
    ContentResolver resolver = engine.app.getContentResolver();
    insert("P1", "ANN LEE");
    Uri p2 = insert("P2", "BO DIAZ");
    // a second name for a payment replaces the first
    Uri p1 = insert("P1", "ANN LEE-SMITH");
    try (Cursor all = resolver.query(NAMES, null, null, null, "_id")) {
      assertEquals(2, all.getCount());
    }
    CardholderNames names = new CardholderNames(engine.app);
    assertEquals("ANN LEE-SMITH", names.getCardholderName("P1"));
    // A null payment id gives null rather than an error.
    assertNull(names.getCardholderName(null));

    ContentValues renamed = new ContentValues();
    renamed.put("cardholder_name", "BO DIAZ JR");
    // The row URI limits the update to P2's row, so exactly one row changes even with no
    // selection.
    assertEquals(1, resolver.update(p2, renamed, null, null));
    try (Cursor one = resolver.query(p2, new String[] {"payment_id", "cardholder_name"}, null, null, null)) {
      one.moveToFirst();
      assertEquals("P2", one.getString(0));
      assertEquals("BO DIAZ JR", one.getString(1));
    }
    assertEquals(1, resolver.delete(p1, null, null));
    // Zero here shows no older P1 row survived the replacing insert, since p1 is the URI of the
    // second P1 insert.
    assertEquals(0, resolver.delete(NAMES, "payment_id=?", new String[] {"P1"}));
    assertNull(names.getCardholderName("P1"));
    try {
      resolver.insert(p2, new ContentValues());
      fail("a row's uri takes no insert");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void keepsTheNewestHundredThousandNames() {
    Uri first = insert("P0", "FIRST");
    // the rows a busy device has gathered, written straight into the provider's database
    SQLiteDatabase db = SQLiteDatabase.openDatabase(engine.app.getDatabasePath("cardholder_names.db").getPath(), null,
        SQLiteDatabase.OPEN_READWRITE);
    // One transaction keeps the 99,999 direct inserts fast, and writing them past the provider
    // means none of them goes through its insert.
    db.beginTransaction();
    for (int i = 1; i < 100_000; i++) {
      db.execSQL("INSERT INTO cardholder_names (payment_id, cardholder_name) VALUES (?, ?)", new Object[] {"P" + i, "N" + i});
    }
    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();
    // With P0 at id f and the direct rows at f+1 to f+99,999, this insert is the 100,001st row at
    // f+100,000, one more than the provider keeps.
    Uri last = insert("P100000", "LAST");
    try (Cursor all = engine.app.getContentResolver().query(NAMES, new String[] {"_id"}, null, null, "_id")) {
      assertEquals(100_000, all.getCount());
      all.moveToFirst();
      // The lowest id left is f+1: the oldest row, P0, was the one dropped.
      assertEquals(ContentUris.parseId(first) + 1, all.getLong(0));
    }
    assertEquals("LAST", new CardholderNames(engine.app).getCardholderName("P100000"));
    assertEquals(100_000L, ContentUris.parseId(last) - ContentUris.parseId(first));
  }
}
