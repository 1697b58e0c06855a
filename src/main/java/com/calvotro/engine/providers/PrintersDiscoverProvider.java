/*
 * Stores printers found by discovery in one SQLite table and serves them read-only through
 * query(), while insert, update and delete all throw. The only write path is call() with method
 * "insertType". It takes a list of printer types and a list of printers, deletes every stored row
 * whose type is in that list, and inserts the supplied printers of those types, all inside one
 * transaction. It then notifies observers of the contract's content URI. Both paths share one
 * database helper, which is created lazily on first use and closed and dropped by shutdown().
 */
package com.calvotro.engine.providers;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;

import com.calvotro.common.analytics.ALog;
import com.calvotro.provider.PrintersDiscoverContract;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.UnknownTypeException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PrintersDiscoverProvider extends ContentProvider {

  private static final String DATABASE_NAME = "printer_discover.db";
  /**
   * Any change to this number, up or down, makes the helper drop and recreate the table, so stored
   * discovery results are discarded rather than migrated.
   */
  private static final int DATABASE_VERSION = 3;

  private static final int PRINTERS_DISCOVER = 1;
  private static final int PRINTER_DISCOVER = 2;

  /**
   * Maps "printers_discover" to the whole table and "printers_discover/<number>" to a single row;
   * any other path gives NO_MATCH and is rejected by getType() and query().
   */
  private static final UriMatcher uriMatcher;
  /**
   * Identity projection map handed to SQLiteQueryBuilder in query(), so a caller's projection may
   * only name these six columns.
   */
  private static final Map<String, String> PROJECTION;

  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(
        "com.calvotro.printers_discover",
        "printers_discover",
        PRINTERS_DISCOVER);
    uriMatcher.addURI(
        "com.calvotro.printers_discover",
        "printers_discover/#",
        PRINTER_DISCOVER);

    PROJECTION = new HashMap<String, String>();
    PROJECTION.put("_id", "_id");
    PROJECTION.put("type", "type");
    PROJECTION.put("name", "name");
    PROJECTION.put("mac", "mac");
    PROJECTION.put("ip", "ip");
    PROJECTION.put("typeDetails", "typeDetails");
  }

  private DatabaseHelper dbHelper = null;

  /**
   * Synchronized so concurrent binder threads share one helper; after shutdown() clears the field,
   * the next call builds a fresh one.
   */
  private synchronized DatabaseHelper getDbHelper() {
    if (dbHelper == null) {
      dbHelper = new DatabaseHelper(getContext(), String.format(Locale.US, DATABASE_NAME));
    }
    return dbHelper;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    switch (uriMatcher.match(uri)) {
      case PRINTERS_DISCOVER:
        return "vnd.android.cursor.dir/printers_discover";
      case PRINTER_DISCOVER:
        return "vnd.android.cursor.item/printers_discover";
      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context, String name) {
      super(context, name, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE IF NOT EXISTS printers_discover ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "type TEXT NOT NULL,"
          + "mac TEXT UNIQUE,"
          + "ip TEXT,"
          + "name TEXT NOT NULL,"
          + "typeDetails TEXT NOT NULL"
          + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      db.execSQL("DROP TABLE IF EXISTS printers_discover");
      onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onUpgrade(db, oldVersion, newVersion);
    }
  }


  @Override
  @SuppressLint("NewApi")
  public void shutdown() {
    // Clearing the field lets getDbHelper() reopen the database if the provider is used again
    // after shutdown.
    if (dbHelper != null) {
      dbHelper.close();
      dbHelper = null;
    }
    super.shutdown();
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    final DatabaseHelper dbHelper = getDbHelper();
    if (dbHelper == null) return null;
    switch (uriMatcher.match(uri)) {
      case PRINTER_DISCOVER:
        qb.setTables("printers_discover");
        qb.setProjectionMap(PROJECTION);
        // For "printers_discover/5" parseId returns 5 and the builder adds "_id=5", which is ANDed
        // with any selection the caller passes.
        long id = ContentUris.parseId(uri);
        if (id >= 0) qb.appendWhere("_id=" + id);
        break;
      case PRINTERS_DISCOVER:
        qb.setTables("printers_discover");
        qb.setProjectionMap(PROJECTION);
        break;
      default:
        throw new IllegalArgumentException("unhandled URI: " + uri);
    }
    Cursor cursor = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    // Registers the cursor for change notifications on the request URI, so its holders are told
    // when a change is announced for that URI.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {

    // Any other method name skips this block and returns null without touching the database.
    if ("insertType".equals(method)) {
      // The "type" extra lists the types whose rows are replaced, and it is also the filter
      // applied to each printer below.
      List<Parcelable> types = extras.getParcelableArrayList("type");
      if (types == null) {
        ALog.e(this, "null type");
        return null;
      }
      List<Printer> printers = extras.getParcelableArrayList("printers");
      if (printers == null) {
        ALog.e(this, "null printers");
        return null;
      }

      SQLiteDatabase db = getDbHelper().getWritableDatabase();
      db.beginTransaction();

      // replace all previously discovered printers of the given types
      Pair<String, String[]> selectionClause = createInClause(types);
      db.delete("printers_discover",
          "type" + selectionClause.first,
          selectionClause.second);
      try {
        for (Printer printer : printers) {
          // A printer whose type is not in the "type" extra is logged and skipped, so the
          // replacement stays limited to the listed types.
          if (!types.contains(printer.getType())) {
            ALog.e(this, "printer type (%s) is not in types extra (%s), skipping", printer, types);
            continue;
          }

          ContentValues cv = new ContentValues();
          cv.put("type", printer.getType().name());
          cv.put("name", printer.getName());
          cv.put("ip", printer.getIp());
          cv.put("mac", printer.getMac());
          try {
            // If the type is unknown, typeDetails is never put. Because that column is NOT NULL,
            // the insert below then fails, and db.insert reports this by returning -1 instead of
            // throwing, so the loop continues.
            cv.put("typeDetails", LegacyType.fromType(printer.type).toTypeDetails().getJSONObject().toString());
          } catch (UnknownTypeException e) {
            ALog.w(
              PrintersDiscoverProvider.class, e, "Unknown printer type %s", printer.type);
          }
          // Each row gets a new AUTOINCREMENT _id, so the id of a rediscovered printer changes
          // from one "insertType" call to the next.
          db.insert("printers_discover", null, cv);
        }
        db.setTransactionSuccessful();
        // The change is announced on the contract's content URI with syncToNetwork set to false.
        getContext().getContentResolver().notifyChange(
            PrintersDiscoverContract.PrintersDiscover.CONTENT_URI, null, false);
      } finally {
        db.endTransaction();
      }
    }


    return null;
  }

  /**
   * Builds a placeholder list and matching string arguments. For [A, B] it returns " IN (?,?)"
   * with {"A","B"}, and an empty list yields " IN ()" with no arguments.
   */
  private static Pair<String, String[]> createInClause(List<? extends Object> list) {
    StringBuilder sb = new StringBuilder();
    String selectionArgs[] = new String[list.size()];

    sb.append(" IN (");
    for (int i = 0; i < list.size(); i++) {
      sb.append("?");
      if (i < list.size() - 1) {
        sb.append(",");
      }
      selectionArgs[i] = list.get(i).toString();
    }
    sb.append(")");
    return Pair.create(sb.toString(), selectionArgs);
  }
}
