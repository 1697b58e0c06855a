/*
 * Stores payment IDs mapped to cardholder names in a local SQLite table and serves them through a
 * ContentProvider. Callers address either the whole table or one row by numeric _id. The database
 * helper is created lazily on first use and released in shutdown. An insert replaces any row with
 * the same payment_id and then trims the table to the newest TRIM_SIZE rows by _id. Writes run in
 * transactions and notify observers only when rows change, and query cursors watch the URI they
 * were queried with.
 */
package com.calvotro.engine.cardholdername;

import android.annotation.SuppressLint;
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
import com.calvotro.common2.cardholdername.CardholderNamesContract;

import java.util.HashMap;
import java.util.Locale;

public class CardholderNamesProvider extends ContentProvider {

  private static final int CARDHOLDER_NAMES = 1;
  private static final int CARDHOLDER_NAME = 2;

  private static final String DATABASE_NAME = "cardholder_names.db";
  private static final int DATABASE_VERSION = 1;
  private static final UriMatcher sUriMatcher;
  /**
   * Identity map; setProjectionMap limits the columns a caller can request to these three.
   */
  private static final HashMap<String, String> PROJECTION;
  /**
   * Row cap applied after every successful insert.
   */
  private static final int TRIM_SIZE = 100000;

  static {
    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    sUriMatcher.addURI("com.calvotro.cardholder_name", "cardholder_names", CARDHOLDER_NAMES);
    // "/#" matches only a numeric last segment, which is the row's _id.
    sUriMatcher.addURI("com.calvotro.cardholder_name", "cardholder_names" + "/#", CARDHOLDER_NAME);
    PROJECTION = new HashMap<String, String>();
    PROJECTION.put("_id", "_id");
    PROJECTION.put("payment_id", "payment_id");
    PROJECTION.put("cardholder_name", "cardholder_name");
  }

  private DatabaseHelper dbHelper  = null;

  /**
   * Synchronized so concurrent provider calls share one helper; it is created here rather than in
   * onCreate.
   */
  private synchronized DatabaseHelper getDbHelper() {
    if (dbHelper == null) {
      // DATABASE_NAME has no format specifiers, so the formatted name is identical to it.
      dbHelper = new DatabaseHelper(getContext(), String.format(Locale.US, DATABASE_NAME));
    }
    return dbHelper;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context ctx, String dbName) {
      super(ctx, dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      String createStatement =
          "CREATE TABLE IF NOT EXISTS "
              + "cardholder_names"
              + " ("
              + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
              + "payment_id" + " TEXT NOT NULL" + " UNIQUE,"
              + "cardholder_name" + "  TEXT NOT NULL"
              + ");";
      db.execSQL(createStatement);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Any version change drops the table and all stored names.
      db.execSQL("DROP TABLE IF EXISTS " + "cardholder_names");
      onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onUpgrade(db, oldVersion, newVersion);
    }

  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    final DatabaseHelper dbthing = getDbHelper();
    if (dbthing == null) {
      return 0;
    }
    final SQLiteDatabase db = dbthing.getWritableDatabase();
    int count = 0;

    // An unmatched URI deletes nothing and returns 0 rather than throwing.
    switch (sUriMatcher.match(uri)) {
      case CARDHOLDER_NAMES: {
        db.beginTransaction();
        try {
          count = db.delete("cardholder_names", where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      }
      case CARDHOLDER_NAME: {
        final long id = ContentUris.parseId(uri);
        db.beginTransaction();
        try {
          // The caller's where clause is ANDed in parentheses, so deleting .../cardholder_names/5
          // with where "payment_id=?" runs "_id=5 AND (payment_id=?)".
          count = db.delete(
              "cardholder_names",
              "_id" + "=" + id
                  + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      }
    }

    // Observers are notified only when at least one row was removed.
    if (count > 0) {
      getContext().getContentResolver().notifyChange(uri, null, false);
    }

    return count;
  }

  @Override
  public String getType(Uri uri) {
    switch (sUriMatcher.match(uri)) {
      case CARDHOLDER_NAMES:
        return "vnd.android.cursor.dir/cardholder_names";

      case CARDHOLDER_NAME:
        return "vnd.android.cursor.item/cardholder_names";

      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    final DatabaseHelper helper = getDbHelper();
    if (helper == null)
      return null;

    SQLiteDatabase db = helper.getWritableDatabase();
    int matchCode = sUriMatcher.match(uri);

    switch (matchCode) {
      case CARDHOLDER_NAMES: {
        long rowId = 0;
        db.beginTransaction();
        try {
          // On a payment_id conflict the old row is deleted and a new one inserted, so the name
          // gets a new _id; the call returns -1 on failure, which leads to the SQLException below.
          rowId =
              db.insertWithOnConflict("cardholder_names", null, values,
                  SQLiteDatabase.CONFLICT_REPLACE);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }

        if (rowId > 0) {
          // The notification URI is built from the contract's CONTENT_URI and the new row id, not
          // from the incoming uri.
          Uri payment_uri =
              ContentUris.withAppendedId(CardholderNamesContract.CardholderNames.CONTENT_URI,
                  rowId);
          getContext().getContentResolver().notifyChange(payment_uri, null, false);
          // Trimming runs after the insert transaction has ended and its result is not checked.
          trimCardholderNames(TRIM_SIZE);
          return payment_uri;
        } else {
          throw new SQLException("insert failed, URI: " + uri);
        }
      }

      case CARDHOLDER_NAME: {
        throw new IllegalArgumentException("cannot insert URI: " + uri);
      }

      default: {
        throw new IllegalArgumentException("unhandled URI: " + uri);
      }
    }
  }

  /**
   * This method will trim the cardholder name database to the last LIMIT rows
   */
  public boolean trimCardholderNames(int limit) {
    SQLiteDatabase db = getDbHelper().getWritableDatabase();
    try {
      db.execSQL(String.format(Locale.US,
          "DELETE FROM %s WHERE %s IN (SELECT %s FROM %s ORDER BY %s DESC LIMIT -1 OFFSET %s)",
          "cardholder_names", "_id",
          "_id", "cardholder_names",
          "_id", limit));
      return true;
    } catch (Exception e) {
      ALog.e(this, "error trimming database", e);
    }

    return false;
  }

  @Override
  public boolean onCreate() {
    // The database is not opened here; getDbHelper opens it on the first call.
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    DatabaseHelper dbThing = getDbHelper();
    if (dbThing == null) {
      return null;
    }
    switch (sUriMatcher.match(uri)) {
      case CARDHOLDER_NAMES:
        qb.setTables("cardholder_names");
        qb.setProjectionMap(PROJECTION);
        break;

      case CARDHOLDER_NAME:
        qb.setTables("cardholder_names");
        qb.setProjectionMap(PROJECTION);
        long payment_id = ContentUris.parseId(uri);
        // The _id filter is added only for a non-negative parsed id, and the caller's selection is
        // applied on top of it.
        if (payment_id >= 0) {
          qb.appendWhere("_id" + "=" + payment_id);
        }
        break;

      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }
    // A writable handle is used even for reads, so a first query can also create or upgrade the
    // database.
    SQLiteDatabase db = dbThing.getWritableDatabase();

    Cursor ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    // The cursor is tied to the queried uri so it sees notifyChange calls from the write methods.
    ret.setNotificationUri(getContext().getContentResolver(), uri);
    return ret;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    final DatabaseHelper helper = getDbHelper();
    if (helper == null)
      return 0;

    final SQLiteDatabase db = helper.getWritableDatabase();
    int count = 0;
    // Builds the same _id-plus-where clause as delete, but an unknown URI throws here instead of
    // returning 0.
    switch (sUriMatcher.match(uri)) {
      case CARDHOLDER_NAMES: {
        db.beginTransaction();
        try {
          count = db.update("cardholder_names", values, where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      }

      case CARDHOLDER_NAME: {
        final long id = ContentUris.parseId(uri);
        db.beginTransaction();
        try {
          count =
              db.update(
                  "cardholder_names",
                  values,
                  "_id" + "=" + id
                      + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      }

      default:
        throw new IllegalArgumentException("unknown URI " + uri);
    }
    if (count > 0) {
      getContext().getContentResolver().notifyChange(uri, null, false);
    }
    return count;
  }

  @SuppressLint("NewApi")
  @Override
  public void shutdown() {
    // Closing and nulling the helper means a later getDbHelper call would open a new one.
    if (dbHelper != null) {
      dbHelper.close();
      dbHelper = null;
    }
    super.shutdown();
  }
}
