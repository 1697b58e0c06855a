/*
 * Stores analytics records, each a unique uuid plus a JSON payload, in a separate SQLite database
 * per merchant; the merchant is resolved from the account_name and account_type query parameters
 * of each URI. Every operation first calls getDbHelper, which finds the merchant through
 * MerchantFactory and caches one DatabaseHelper per merchant id; if no merchant is found, delete
 * returns 0 and insert and query return null. Insert commits the row in a transaction, notifies
 * observers, then counts the stored rows through the content resolver and starts AnalyticsService
 * once that count reaches AnalyticsService.LIMIT. Query and delete accept either the whole table
 * or a single-row URI, update always throws, and shutdown closes the cached helpers.
 */
package com.calvotro.engine.analytics;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.analytics.AnalyticsContract;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.sdk.Merchant;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AnalyticsProvider extends ContentProvider {
  /**
   * The merchant id fills the placeholder, so merchant "m1" gets the file "m1_analytics.db".
   */
  private static final String DATABASE_NAME_FORMAT = "%s_analytics.db";
  /**
   * When an existing file has a different version, onUpgrade or onDowngrade runs, and both drop
   * all stored rows.
   */
  private static final int DATABASE_VERSION = 2;

  private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  private static final int ANALYTICS = 1;
  private static final int ANALYTICS_ID = 2;

  static {
    // "analytics/#" matches only a numeric last segment, so "analytics/7" maps to ANALYTICS_ID and
    // "analytics/abc" maps to NO_MATCH.
    sUriMatcher.addURI("com.calvotro.analytics", "analytics", ANALYTICS);
    sUriMatcher.addURI("com.calvotro.analytics", "analytics/#", ANALYTICS_ID);
  }

  /**
   * Identity mapping of the three table columns, used by SQLiteQueryBuilder to translate the
   * requested projection.
   */
  private static final HashMap<String, String> ANALYTICS_PROJECTION;
  static {
    ANALYTICS_PROJECTION = new HashMap<String, String>();
    ANALYTICS_PROJECTION.put("_id", "_id");
    ANALYTICS_PROJECTION.put("uuid", "uuid");
    ANALYTICS_PROJECTION.put("json", "json");
  }

  /**
   * Returns null unless both query parameters are present and non-empty.
   */
  private static Account getAccount(Uri uri) {
    String accountName = uri.getQueryParameter("account_name");
    String accountType = uri.getQueryParameter("account_type");
    if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountType)) {
      return null;
    }
    return new Account(accountName, accountType);
  }

  private HashMap<String, DatabaseHelper> dbHelpers = new HashMap<String, DatabaseHelper>();
  /**
   * Returns null when either account parameter is missing or the merchant lookup yields null.
   * Otherwise it returns the cached helper for that merchant id, creating it on first use. The
   * method lock and the map lock both guard the cache.
   */
  private synchronized DatabaseHelper getDbHelper(Uri uri) {
    String accountName = uri.getQueryParameter("account_name");
    String accountType = uri.getQueryParameter("account_type");
    Merchant merchant = null;
    if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
      merchant = MerchantFactory.getByAccount(this.getContext(), new Account(accountName, accountType));
    }
    if (merchant == null) {
      ALog.d(this, "invalid merchant, account name=%s, type=%s", accountName, accountType);
      return null;
    }

    String merchantId = merchant.getId();
    DatabaseHelper dbHelper;
    synchronized (dbHelpers) {
      dbHelper = dbHelpers.get(merchantId);
      if (dbHelper == null) {
        dbHelper = new DatabaseHelper(getContext(), String.format(Locale.US, DATABASE_NAME_FORMAT, merchantId));
        dbHelpers.put(merchantId, dbHelper);
      }
    }
    return dbHelper;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int count = 0;
    // When no merchant can be resolved, nothing is deleted and 0 is returned.
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return count;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // An unmatched URI falls through to default and returns 0 instead of throwing, unlike getType,
    // insert and query.
    switch (sUriMatcher.match(uri)) {
      case ANALYTICS:
        db.beginTransaction();
        try {
          count = db.delete("analytics", selection, selectionArgs);
          db.setTransactionSuccessful();
        }
        finally {
          db.endTransaction();
        }
        break;

      case ANALYTICS_ID:
        long id = ContentUris.parseId(uri);
        db.beginTransaction();
        try {
          // The id from the URI is ANDed with any caller selection, so "analytics/7" with "uuid=?"
          // becomes "_id=7 AND (uuid=?)".
          count = db.delete("analytics",
              "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
              selectionArgs);
          db.setTransactionSuccessful();
        }
        finally {
          db.endTransaction();
        }
        break;

      default:
        break;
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
      case ANALYTICS:
        return "vnd.android.cursor.dir/analytics";

      case ANALYTICS_ID:
        return "vnd.android.cursor.item/analytics";

      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Uri insertUri = null;
    // When no merchant can be resolved, null is returned without inserting.
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return insertUri;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    switch (sUriMatcher.match(uri)) {
      case ANALYTICS:
        long id = -1;
        db.beginTransaction();
        try {
          // insertOrThrow throws on a constraint failure, such as a duplicate uuid; the
          // transaction then ends without being marked successful, so the row is rolled back.
          id = db.insertOrThrow("analytics", null, values);
          db.setTransactionSuccessful();
        }
        finally {
          db.endTransaction();
        }
        if (id <= 0) {
          throw new SQLException("insert failed, URI: " + uri);
        }
        // Observers are notified with the new row's URI, built from the contract's content URI and
        // the generated id.
        insertUri = ContentUris.withAppendedId(AnalyticsContract.Analytics.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(insertUri, null, false);
        // This runs after the commit, so the count it reads includes the row just inserted.
        startService(uri);
        return insertUri;

      case ANALYTICS_ID:
        throw new IllegalArgumentException("cannot insert URI: " + uri);

      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }
  }

  /**
   * Counts rows with a count(*) query through the content resolver, for the account taken from the
   * caller's URI. It returns 0 when the cursor is null or empty.
   */
  private int getAnalyticsCount(Uri uri) {
    int count = 0;
    Cursor cursor = null;
    try {
      cursor = getContext().getContentResolver().query(
              AnalyticsContract.Analytics.contentUriWithAccount(getAccount(uri)),
              new String[] { "count(*) AS count" }, null, null, null);
      if (cursor != null && cursor.moveToNext()) {
        count = cursor.getInt(0);
      }
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return count;
  }

  private void startService(Uri uri) {
    int analyticsCount = getAnalyticsCount(uri);
    // With LIMIT at 25, the insert that makes 25 rows starts the service. Each further insert
    // starts it again while at least 25 rows remain. No force extra is set, so the service reads
    // force as false.
    if (analyticsCount >= AnalyticsService.LIMIT) {
      Intent intent = new Intent(getContext(), AnalyticsService.class);
      intent.putExtra(AnalyticsService.EXTRA_ACCOUNT, getAccount(uri));
      getContext().startService(intent);
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return null;
    }

    // A single-row URI restricts the query to that row's _id;
    // otherwise all rows of the analytics table are queried.
    switch (sUriMatcher.match(uri)) {
      case ANALYTICS:
        qb.setTables("analytics");
        qb.setProjectionMap(ANALYTICS_PROJECTION);
        break;

      case ANALYTICS_ID:
        qb.setTables("analytics");
        qb.setProjectionMap(ANALYTICS_PROJECTION);

        long id = ContentUris.parseId(uri);
        // For a row URI, _id is added to the WHERE clause, and SQLiteQueryBuilder ANDs it with the
        // caller's selection.
        if (id >= 0) {
          qb.appendWhere("_id=" + id);
        }
        break;

      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }

    // The writable database is also used for reads; opening it runs DatabaseHelper.onCreate on a
    // new file, which creates the table.
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    Cursor c = qb.query(
        db,           // The database to query.
        projection,   // The columns to return from the query.
        selection,    // The columns for the where clause.
        selectionArgs,// The values for the where clause.
        null,         // Don't group the rows.
        null,         // Don't filter by row groups.
        sortOrder);   // The sort order.

    // The returned cursor is registered for change notifications on the requested URI.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
    // Update is rejected for every URI, so stored rows can only be inserted, read or deleted.
    throw new UnsupportedOperationException();
  }

  @SuppressLint("NewApi")
  @Override
  public void shutdown() {
    super.shutdown();
    ALog.d(this, "shutdown dbHelperMap count=%s", dbHelpers.size());
    for(Map.Entry<String, DatabaseHelper> entry : dbHelpers.entrySet()) {
      DatabaseHelper dbHelper = entry.getValue();
      if (dbHelper == null) {
        continue;
      }
      dbHelper.close();
    }
  }

  @Override
  public boolean onCreate() {
    // No setup is done here; database helpers are created lazily per merchant in getDbHelper.
    return true;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context, String dbName) {
      super(context, dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // The UNIQUE constraint on uuid makes a second insert of the same uuid fail in
      // insertOrThrow.
      db.execSQL("CREATE TABLE IF NOT EXISTS analytics ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "uuid  TEXT NOT NULL UNIQUE,"
          + "json TEXT NOT NULL"
          + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      ALog.i(this, "upgrading database from version %s to %s, which will destroy all old data", oldVersion, newVersion);
      // Any version change discards every stored record and recreates an empty table.
      db.execSQL("DROP TABLE IF EXISTS analytics");
      onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onUpgrade(db, oldVersion, newVersion);
    }
  }
}
