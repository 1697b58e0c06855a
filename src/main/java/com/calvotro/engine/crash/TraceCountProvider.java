/*
 * Keeps one SQLite row per distinct trace, holding how often it was seen and a timestamp, and
 * exposes that table through a content provider. The static helpers insert, getCount and trim do
 * not touch the database directly; they go through the ContentResolver with the contract's content
 * URI, and so reach query, insert, update and delete. insert scans the rows and treats the first
 * trace whose similarity score reaches the threshold as the same trace, raising its count;
 * otherwise it adds a new row. The database helper is created on first use and is closed and
 * dropped on shutdown.
 */
package com.calvotro.engine.crash;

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
import com.calvotro.common2.ReflectiveToString;

import java.util.HashMap;

public class TraceCountProvider extends ContentProvider {
  private static final String DATABASE_NAME = "tracecount.db";

  private static final int DATABASE_VERSION = 1;
  private static final int TRACECOUNT = 1;
  private static final int TRACECOUNT_ID = 2;

  private static final UriMatcher sUriMatcher;
  private static final HashMap<String, String> TRACECOUNT_PROJECTION;

  private static int TRIM_SIZE = 10;
  /**
   * Scores two traces against each other. insert and getCount compare this score with the caller's
   * threshold using >=, so a higher score must mean the traces are more alike.
   */
  private static SimilarityStrategy SIMILARITY_STRATEGY
      = new LevenshteinDistance();

  // lazily created by getDbHelper(Uri)
  private DatabaseHelper dbHelper = null;

  /**
   * This method is synchronized, so two threads calling at the same moment cannot each build a
   * helper. The uri argument is ignored.
   */
  private synchronized DatabaseHelper getDbHelper(Uri uri) {
    if (dbHelper == null) {
      dbHelper = new DatabaseHelper(getContext(), DATABASE_NAME);
    }
    return dbHelper;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context, String database) {
      super(context, database, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // AUTOINCREMENT keeps the IDs of trimmed rows from being reused. The trace, count and time
      // columns are all NOT NULL, so an insert must supply each of them. time holds
      // System.currentTimeMillis values, which trim compares against.
      String cmd = "CREATE TABLE IF NOT EXISTS "
          + TraceCountContract.TraceCount.CONTENT_DIRECTORY + " ("
          + TraceCountContract.TraceCount._ID
          + " INTEGER PRIMARY KEY AUTOINCREMENT,"
          + TraceCountContract.TraceCount.TRACE + "  TEXT NOT NULL,"
          + TraceCountContract.TraceCount.COUNT + " INTEGER NOT NULL,"
          + TraceCountContract.TraceCount.TIME + " INTEGER NOT NULL"
          + ");";
      db.execSQL(cmd);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Any schema version change drops the table and recreates it empty, so all stored counts are
      // lost.
      ALog.i(DatabaseHelper.this, "upgrading database from version %s to %s," +
              " which will destroy all old data", oldVersion, newVersion);
      db.execSQL("DROP TABLE IF EXISTS "
          + TraceCountContract.TraceCount.CONTENT_DIRECTORY);
      onCreate(db);
    }

    @Override
    public void onDowngrade(
        SQLiteDatabase db, int oldVersion, int newVersion) {
      // A downgrade is handled exactly like an upgrade, so moving the version in either direction
      // rebuilds an empty table.
      this.onUpgrade(db, oldVersion, newVersion);
    }
  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    int count = 0;
    DatabaseHelper db = getDbHelper(uri);
    if (null == db) {
      return 0;
    }
    SQLiteDatabase wdb = db.getWritableDatabase();

    // A URI that matches neither pattern deletes nothing and returns 0. In the same case, insert,
    // update and query throw instead.
    switch (sUriMatcher.match(uri)) {
      case TRACECOUNT:
        wdb.beginTransaction();
        try {
          count = wdb.delete(TraceCountContract.TraceCount.CONTENT_DIRECTORY,
              where, whereArgs);
          wdb.setTransactionSuccessful();
        } finally {
          wdb.endTransaction();
        }
        break;
      case TRACECOUNT_ID:
        long traceId = ContentUris.parseId(uri);
        wdb.beginTransaction();
        try {
          // The row ID from the URI's last segment is ANDed with any caller filter. For example,
          // .../tracecount/7 with where "count>1" becomes _ID=7 AND (count>1).
          count = wdb.delete(TraceCountContract.TraceCount.CONTENT_DIRECTORY,
            TraceCountContract.TraceCount._ID + "=" + traceId +
              (!TextUtils.isEmpty(where)
                ? " AND (" + where + ")"
                  : ""), whereArgs);
          wdb.setTransactionSuccessful();
        } finally {
          wdb.endTransaction();
        }
        break;
      default:
        break;
    }

    // Notifies observers of the change
    if (count > 0) {
      // Observers are notified only when at least one row was removed, and on the URI exactly as
      // passed in.
      getContext().getContentResolver().notifyChange(uri, null, false);
    }

    return count;
  }

  @Override
  public String getType(Uri uri) {
    String type;

    /* Chooses the MIME type based on the incoming URI pattern */
    switch (sUriMatcher.match(uri)) {
      case TRACECOUNT:
        type = TraceCountContract.TraceCount.CONTENT_TYPE;
        break;

      case TRACECOUNT_ID:
        type = TraceCountContract.TraceCount.CONTENT_ITEM_TYPE;
        break;

      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }

    return type;
  }

  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {
    DatabaseHelper db = getDbHelper(uri);
    if (null == db) {
      return null;
    }
    SQLiteDatabase wdb = db.getWritableDatabase();

    long rowId;

    switch (sUriMatcher.match(uri)) {
      case TRACECOUNT:
        wdb.beginTransaction();
        try {
          // insertOrThrow raises SQLException on failure, for instance when a NOT NULL column is
          // missing. The finally block then ends the transaction without marking it successful, so
          // it is rolled back.
          rowId = wdb
              .insertOrThrow(TraceCountContract.TraceCount.CONTENT_DIRECTORY,
                null, initialValues);
          wdb.setTransactionSuccessful();
        } finally {
          wdb.endTransaction();
        }
        if (rowId > 0) {
          Uri newUri = ContentUris.withAppendedId(
              TraceCountContract.TraceCount.CONTENT_URI, rowId);

          getContext().getContentResolver().notifyChange(newUri, null, false);
          return newUri;
        }
        throw new SQLException("insert failed, URI: " + uri);
      // Row IDs are assigned by SQLite, so only the table URI accepts inserts.
      case TRACECOUNT_ID:
        throw new IllegalArgumentException("cannot insert URI: " + uri);
      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }
  }

  /**
   * Counts every row in the table with count(*). The uri argument is not used. It returns 0 when
   * the query gives no cursor or the cursor has no row.
   */
  public static int getCount(Context context, Uri uri) {
    Cursor c = null;

    try {
      c = context.getContentResolver().query(
          TraceCountContract.TraceCount.CONTENT_URI,
        new String[] { "count(*) AS count" },
        null, null, null);
      if (c != null) {
        if (c.moveToNext()) {
          return c.getInt(0);
        }
      }
    } finally {
      if (c != null) {
        c.close();
        c = null;
      }
    }

    return 0;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection,
    String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

    Cursor c = null;
    DatabaseHelper db = getDbHelper(uri);
    if (null == db) {
      return null;
    }

    switch (sUriMatcher.match(uri)) {
      case TRACECOUNT:
        qb.setTables(TraceCountContract.TraceCount.CONTENT_DIRECTORY);
        qb.setProjectionMap(TRACECOUNT_PROJECTION);
        break;
      case TRACECOUNT_ID:
        qb.setTables(TraceCountContract.TraceCount.CONTENT_DIRECTORY);
        qb.setProjectionMap(TRACECOUNT_PROJECTION);
        /*
         * Restricts the selection to the ID given in the URI
         */
        long traceId = ContentUris.parseId(uri);
        if (traceId >= 0) {
          // appendWhere adds this condition to the WHERE clause, where it is combined with the
          // caller's selection by AND.
          qb.appendWhere(TraceCountContract.TraceCount._ID + "=" + traceId);
        }
        break;
      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }

    // The first getWritableDatabase call also runs onCreate or onUpgrade, so even a read can
    // create or rebuild the table.
    SQLiteDatabase rdb = db.getWritableDatabase();

    c = qb.query(rdb, projection, selection, selectionArgs, null, null, sortOrder);

    // watches the URI for changes
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public int update(Uri uri, ContentValues values, String where, String[] args) {
    int count = 0;

    DatabaseHelper db = getDbHelper(uri);
    if (null == db) {
      return 0;
    }
    SQLiteDatabase wdb = db.getWritableDatabase();

    switch (sUriMatcher.match(uri)) {
      case TRACECOUNT:
        wdb.beginTransaction();
        try {
          count = wdb.update(TraceCountContract.TraceCount.CONTENT_DIRECTORY,
              values, where, args);
          wdb.setTransactionSuccessful();
        } finally {
          wdb.endTransaction();
        }
        break;
      case TRACECOUNT_ID:
        // This works like the row-ID delete: the URI's ID is ANDed with any caller filter. Unlike
        // delete, an unmatched URI throws.
        long traceId = ContentUris.parseId(uri);
        wdb.beginTransaction();
        try {
          count = wdb.update(TraceCountContract.TraceCount.CONTENT_DIRECTORY,
            values,
            TraceCountContract.TraceCount._ID + "=" + traceId +
            (!TextUtils.isEmpty(where)
              ? " AND (" + where + ")"
              : ""), args);
          wdb.setTransactionSuccessful();
        } finally {
          wdb.endTransaction();
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    if (count > 0) {
      // As with delete, observers are notified only when rows changed, and on the URI the caller
      // passed.
      getContext().getContentResolver().notifyChange(uri, null, false);
    }

    return count;
  }

  @SuppressLint("NewApi")
  @Override
  public void shutdown() {
    // After the helper is closed and set to null, the next provider call makes getDbHelper build a
    // fresh one.
    super.shutdown();

    if (dbHelper != null) {
      dbHelper.close();
      dbHelper = null;
    }
  }

  /**
   * Returns the count of the first row whose trace scores at least threshold against the given
   * trace, or 0 when none does. Rows are checked in whatever order the unsorted query returns
   * them. Nothing is changed.
   */
  public static int getCount(Context context, String trace, double threshold) {
    Cursor traceCountC = null;
    try {
      traceCountC = context.getContentResolver().query(
        TraceCountContract.TraceCount.CONTENT_URI, null, null, null, null);
      if (traceCountC != null && traceCountC.moveToFirst()) {
        for (; !traceCountC.isAfterLast(); traceCountC.moveToNext()) {
          String count_trace = traceCountC.getString(
            traceCountC.getColumnIndex(
              TraceCountContract.TraceCount.TRACE));
          if (SIMILARITY_STRATEGY.similarity(trace, count_trace) >=
            threshold) {
            return traceCountC.getInt(
              traceCountC.getColumnIndex(
                TraceCountContract.TraceCount.COUNT));
          }
        }
      }
    } finally {
      if (traceCountC != null) {
        traceCountC.close();
        traceCountC = null;
      }
    }
    return 0;
  }

  /**
   * Result of insert(Context, String, double). count is the trace's count after the call. time is
   * the matched row's previous timestamp, or the creation time when a new row was added.
   */
  static class Insert {
    final int count;
    final long time;

    Insert(int c, long t) {
      this.count = c;
      this.time = t;
    }

    @Override
    public String toString() {
      return new ReflectiveToString(this).toString();
    }
  }

  /**
   * Example: if a matching row has count 3 and time T, that row is updated to count 4 with time
   * set to now, and the call returns (4, T). If no row matches, a row with count 1 and time now is
   * added, and the call returns (1, now).
   */
  public static Insert insert(Context context, String trace, double threshold) {
    ALog.d(TraceCountProvider.class,
      "starting insert at threshold: %s", threshold);

    // return values
    int count = 0;
    long time = 0;

    Cursor traceCountC = null;
    try {
      traceCountC = context.getContentResolver().query(
        TraceCountContract.TraceCount.CONTENT_URI, null, null, null, null);
      if (traceCountC != null && traceCountC.moveToFirst()) {
        for (; !traceCountC.isAfterLast(); traceCountC.moveToNext()) {
          String count_trace = traceCountC.getString(
            traceCountC.getColumnIndex(
              TraceCountContract.TraceCount.TRACE));
          int count_id = traceCountC.getInt(traceCountC.getColumnIndex(
            TraceCountContract.TraceCount._ID));

          double similarity =
            SIMILARITY_STRATEGY.similarity(trace, count_trace);
          ALog.d(TraceCountProvider.class,
            "trace count ID: %d, similiarty: %f", count_id, similarity);
          // Only the first row that reaches the threshold is updated, even if later rows would
          // also match.
          if (similarity >= threshold) {
            // these are the values to return to caller
            count = traceCountC.getInt(traceCountC.getColumnIndex(
              TraceCountContract.TraceCount.COUNT)) + 1;
            time = traceCountC.getLong(traceCountC.getColumnIndex(
              TraceCountContract.TraceCount.TIME));

            ALog.d(TraceCountProvider.class,
              "updating trace count ID: %d, count: %d", count_id, count);

            // update count
            ContentValues values = new ContentValues();
            values.put(TraceCountContract.TraceCount.COUNT, count);
            // time is refreshed on every match, so trim measures a row's age from the last time it
            // was seen, not from when it was first stored.
            values.put(TraceCountContract.TraceCount.TIME,
                System.currentTimeMillis());
            // The update goes through the table URI with an _ID=? filter, so the change
            // notification is sent on the table URI rather than on the row URI.
            context.getContentResolver().update(
              TraceCountContract.TraceCount.CONTENT_URI, values,
              TraceCountContract.TraceCount._ID + "=?",
              new String[] { Integer.toString(count_id) });

            // one match is enough, stop searching
            break;
          }
        }
      }
    } finally {
      if (traceCountC != null) {
        traceCountC.close();
        traceCountC = null;
      }
    }

    // count is still 0 when no row matched, so this branch stores the trace as a new row.
    if (count == 0) {
      ContentValues values = new ContentValues();
      values.put(TraceCountContract.TraceCount.TRACE, trace);
      values.put(TraceCountContract.TraceCount.COUNT, 1);
      time = System.currentTimeMillis();
      values.put(TraceCountContract.TraceCount.TIME, time);

      // The returned URI is only logged; the result always reports count 1 with the time set just
      // above.
      Uri uri = context.getContentResolver().insert(
          TraceCountContract.TraceCount.CONTENT_URI, values);
      ALog.d(TraceCountProvider.class,
        "inserted new trace count at URI: %s", uri);
      count = 1;
    }

    return new Insert(count, time);
  }

  /**
   * Deletes every row whose time is earlier than now minus olderThanWindow. For example, a window
   * of 86400000 ms removes rows last seen more than a day ago. Each row is removed by its own
   * delete call while the cursor is still open.
   */
  public static void trim(Context context, long olderThanWindow) {
    Cursor traceCountC = null;
    try {
      traceCountC = context.getContentResolver().query(
        TraceCountContract.TraceCount.CONTENT_URI, null,
        TraceCountContract.TraceCount.TIME + "<?",
        new String[] { Long.toString(System.currentTimeMillis() - olderThanWindow) }, null);
      if (traceCountC != null && traceCountC.moveToFirst()) {
        for (; !traceCountC.isAfterLast(); traceCountC.moveToNext()) {
          int count_id = traceCountC.getInt(traceCountC.getColumnIndex(
            TraceCountContract.TraceCount._ID));

          ALog.d(TraceCountProvider.class,
            "trimming ID: %s", count_id);

          // remove count
          context.getContentResolver().delete(
            TraceCountContract.TraceCount.CONTENT_URI,
            TraceCountContract.TraceCount._ID + "=?",
            new String[] { Integer.toString(count_id) } );
        }
      }
    } finally {
      if (traceCountC != null) {
        traceCountC.close();
        traceCountC = null;
      }
    }
  }

  static {
    // UriMatcher stuff
    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // tracecount matches the whole table and tracecount/<number> matches one row; any other path
    // gives NO_MATCH.
    sUriMatcher.addURI(
        TraceCountContract.AUTHORITY,
        TraceCountContract.TraceCount.CONTENT_DIRECTORY,
        TRACECOUNT);

    sUriMatcher.addURI(
        TraceCountContract.AUTHORITY,
        TraceCountContract.TraceCount.CONTENT_DIRECTORY + "/#",
        TRACECOUNT_ID);

    // trace count projection map
    TRACECOUNT_PROJECTION = new HashMap<String, String>();
    TRACECOUNT_PROJECTION.put(TraceCountContract.TraceCount._ID,
      TraceCountContract.TraceCount._ID);
    TRACECOUNT_PROJECTION.put(TraceCountContract.TraceCount.TRACE,
      TraceCountContract.TraceCount.TRACE);
    TRACECOUNT_PROJECTION.put(TraceCountContract.TraceCount.COUNT,
      TraceCountContract.TraceCount.COUNT);
    TRACECOUNT_PROJECTION.put(TraceCountContract.TraceCount.TIME,
      TraceCountContract.TraceCount.TIME);
  }
}
