/*
 * Keeps the most recent status list for each printer in one SQLite table, "statuses", and serves
 * it through the "statuses" collection URI and the "statuses/#" single-row URI. The database
 * helper is created lazily on the first request and closed in shutdown, both under the provider's
 * monitor. Inserts replace any earlier row with the same printer_id, so the table holds at most
 * one row per printer. Delete and insert announce changes through the content resolver only while
 * the static notify flag is set; bulkInsert announces them whatever the flag.
 */
package com.calvotro.engine.printers.status;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.printers.status.PrinterStatusContract;

import java.util.HashMap;

public class PrinterStatusProvider extends ContentProvider {
  private static final String DATABASE_NAME = "printer_status.db";
  /**
   * Raising this number makes onUpgrade drop and recreate the table, so every stored status is
   * lost.
   */
  private static final int DATABASE_VERSION = 1;

  /**
   * Codes returned by uriMatcher: PRINTER_STATUSES for the whole table, PRINTER_STATUS for one row
   * chosen by _id.
   */
  private static final int PRINTER_STATUSES = 1;
  private static final int PRINTER_STATUS = 2;

  /**
   * Static and package-visible, so it is shared by every instance in the process; when false,
   * delete and insert skip notifyChange.
   */
  static boolean notify = true;

  /**
   * Created on first use and guarded by the same monitor in getDbHelper and shutdown.
   */
  private DatabaseHelper helper = null;

  /**
   * Synchronized so that concurrent callers on different threads create a single helper and open
   * the database file only once.
   */
  private synchronized DatabaseHelper getDbHelper(Uri uri) {
    if (helper == null) {
      helper = new DatabaseHelper(getContext(), DATABASE_NAME);
    }
    return helper;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context, String dbName) {
      super(context, dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // The UNIQUE constraint on printer_id is what makes CONFLICT_REPLACE inserts overwrite a
      // printer's previous row; updated falls back to the current time only when an insert omits
      // it.
      final String createTable =
          "CREATE TABLE IF NOT EXISTS statuses ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"

          + "printer_id  TEXT NOT NULL UNIQUE,"

          + "statuses TEXT,"

          + "updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP);";

      db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      ALog.i(this, "upgrading database from version %s to %s, which will destroy all old data", oldVersion, newVersion);
      db.execSQL("DROP TABLE IF EXISTS statuses");
      onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Treats a downgrade like an upgrade, dropping and recreating the table, because
      // SQLiteOpenHelper's default onDowngrade throws.
      onUpgrade(db, oldVersion, newVersion);
    }
  }

  @Override
  public boolean onCreate() {
    // Returns at once without touching the database; the file is opened on the first request
    // through getDbHelper.
    return true;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    DatabaseHelper helper = getDbHelper(uri);
    if (helper == null) {
      return 0;
    }
    SQLiteDatabase database = helper.getWritableDatabase();
    int count = 0;

    // An unmatched URI falls through to default and deletes nothing, returning 0 instead of
    // throwing as query and getType do.
    switch (uriMatcher.match(uri)) {
      case PRINTER_STATUS:
        long id = ContentUris.parseId(uri);
        database.beginTransaction();
        try {
          // The row id from the path is combined with the caller's selection; for statuses/5 with
          // selection "printer_id=?" the clause becomes "_id=5 AND (printer_id=?)".
          count = database.delete("statuses", "_id=" + id
              + (!TextUtils.isEmpty(selection) ? " AND ("
                  + selection + ')' : ""), selectionArgs);
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
        break;
      case PRINTER_STATUSES:
        database.beginTransaction();
        try {
          count = database.delete("statuses", selection, selectionArgs);
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
        break;
      default:
        break;
    }

    // Observers are told only when a row was actually removed.
    if (notify && count > 0) {
      getContext().getContentResolver().notifyChange(uri, null, false);
    }

    return count;
  }

  @Override
  public String getType(Uri uri) {
    switch (uriMatcher.match(uri)) {
      case PRINTER_STATUSES:
        return "vnd.android.cursor.dir/statuses";

      case PRINTER_STATUS:
        return "vnd.android.cursor.item/statuses";

      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    DatabaseHelper helper = getDbHelper(uri);
    if (helper == null) {
      return null;
    }
    SQLiteDatabase database = helper.getWritableDatabase();
    long id = -1;
    switch (uriMatcher.match(uri)) {
      case PRINTER_STATUSES:
        database.beginTransaction();
        try {
          // With CONFLICT_REPLACE, a row whose printer_id already exists is deleted and a new one
          // inserted, so the returned _id differs from the printer's earlier _id.
          id = database.insertWithOnConflict("statuses", null, values, SQLiteDatabase.CONFLICT_REPLACE);
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
        // insertWithOnConflict returns -1 on failure, and AUTOINCREMENT ids start at 1, so any
        // positive id means the row was written.
        if (id > 0) { // success
          // The returned URI is built from the contract's CONTENT_URI, not from the incoming uri.
          Uri insertedUri = ContentUris.withAppendedId(PrinterStatusContract.PrinterStatus.CONTENT_URI, id);
          if (notify) {
            getContext().getContentResolver().notifyChange(insertedUri, null, false);
          }
          return insertedUri;
        } else {
          throw new SQLException("insert failed, URI: " + uri);
        }
      case PRINTER_STATUS:
        throw new IllegalArgumentException("cannot insert URI: " + uri);
      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }
  }

  /**
   * Counts every row by querying this provider through the content resolver; returns 0 when no
   * cursor or no row comes back, and closes the cursor in all cases.
   */
  private int getCount(Uri uri) {
    Cursor cursor = null;
    try {
      cursor = getContext().getContentResolver().query(PrinterStatusContract.PrinterStatus.CONTENT_URI, new String[]{"count(*) AS count"}, null, null, null);
      if (cursor != null && cursor.moveToNext()) {
        return cursor.getInt(0);
      } else {
        return 0;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {

    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    DatabaseHelper helper = getDbHelper(uri);
    if (helper == null) {
      return null;
    }
    long id = -1;
    switch (uriMatcher.match(uri)) {
      case PRINTER_STATUS:
        queryBuilder.setTables("statuses");
        // The projection map limits requested columns to the four table columns.
        queryBuilder.setProjectionMap(PROJECTION);

        id = ContentUris.parseId(uri);
        // A negative id adds no restriction, so the query would then cover every row.
        if (id >= 0) {
          queryBuilder.appendWhere("_id=" + id);
        }
        break;
      case PRINTER_STATUSES:
        queryBuilder.setTables("statuses");
        queryBuilder.setProjectionMap(PROJECTION);

        break;
      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }

    // A writable database is opened even for reads, which also creates the file and table on first
    // access.
    SQLiteDatabase database = helper.getWritableDatabase();
    Cursor cursor = queryBuilder.query(database, projection, selection,
        selectionArgs, null, null, sortOrder);
    // Cursors registered this way are notified for this URI and its descendants, so a cursor over
    // "statuses" refreshes when insert notifies a single-row URI.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);

    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues contentvalues, String selection,
                    String[] selectionArgs) {
    // Rows are changed only by inserting again, since inserts replace the earlier row for the same
    // printer_id.
    throw new UnsupportedOperationException();
  }

  // Close the database connection.
  @Override
  public void shutdown() {
    super.shutdown();
    // Uses the same monitor as getDbHelper, so the helper cannot be created and closed at the same
    // moment.
    synchronized (this) {
      if (helper != null) {
        helper.close();
      }
    }
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    // Only the single-row URI is rejected; every other URI, including unmatched ones, goes on to
    // insert into statuses.
    switch (uriMatcher.match(uri)) {
      case PRINTER_STATUS:
        throw new IllegalArgumentException("unhandled URI: " + uri);
      default:
    }

    SQLiteDatabase database = getDbHelper(uri).getWritableDatabase();
    database.beginTransaction();
    try {
      for (ContentValues v : values) {
        long rowId = database.insertWithOnConflict("statuses", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        // Throwing before setTransactionSuccessful makes endTransaction roll back every row of the
        // batch, so the insert is all or nothing.
        if (rowId <= 0) {
          throw new SQLException("Failed to insert row into URI: " + uri);
        }
      }
      database.setTransactionSuccessful();
      getContext().getContentResolver().notifyChange(uri, null, false);
      // The count is always the array length, because any failed row throws instead of being
      // skipped.
      return values.length;
    } finally {
      database.endTransaction();
    }
  }

  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    // "#" matches only a numeric path segment, so "statuses/abc" matches neither code.
    uriMatcher.addURI("com.calvotro.printers.status", "statuses", PRINTER_STATUSES);
    uriMatcher.addURI("com.calvotro.printers.status", "statuses/#", PRINTER_STATUS);
  }

  /**
   * Identity mapping for the four real columns, used by query to accept only these names.
   */
  private static final HashMap<String, String> PROJECTION = new HashMap<String, String>();

  static {
    PROJECTION.put("_id", "_id");
    PROJECTION.put("printer_id", "printer_id");
    PROJECTION.put("statuses", "statuses");
    PROJECTION.put("updated", "updated");
  }
}
