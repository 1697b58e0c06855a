/*
 * Keeps a SQLite table of registrations for each merchant account, each row pairing a package name
 * with a unique URI. It supports insert, query and delete, while update throws. Every request must
 * carry the account_name and account_type query parameters. getAccount() turns these into an
 * Account, and getDbHelper() maps that account to a merchant through MerchantFactory and opens a
 * database file named after the merchant's id. One helper is cached per account until shutdown(),
 * and each write runs in its own transaction and notifies observers when it changes rows.
 */
package com.calvotro.engine.providers;

import android.accounts.Account;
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
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v1.printer.ReceiptRegistrationContract;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReceiptRegistrationProvider extends ContentProvider {

  private static final String DATABASE_NAME_FORMAT = "%s_receipt_registration.db";
  /**
   * Any version change, up or down, drops and recreates the registration table, discarding
   * existing rows.
   */
  private static final int DATABASE_VERSION = 1;

  private static final int REGISTRATION = 0;
  private static final int REGISTRATION_ID = 1;

  private static final UriMatcher uriMatcher;
  /**
   * Identity projection map, so a query's projection may only name _id, package and uri.
   */
  private static final Map<String, String> registrationProjectionMap;

  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("com.calvotro.receipt_registration", "registration", REGISTRATION);
    // "registration" addresses the whole table and "registration/<number>" a single row; other
    // paths give NO_MATCH.
    uriMatcher.addURI("com.calvotro.receipt_registration", "registration" + "/#", REGISTRATION_ID);

    registrationProjectionMap = new HashMap<>();
    registrationProjectionMap.put("_id", "_id");
    registrationProjectionMap.put("package", "package");
    registrationProjectionMap.put("uri", "uri");
  }

  /**
   * Maps each account to its own helper and database file; shutdown() closes them all and empties
   * the map.
   */
  private HashMap<Account, DatabaseHelper> dbHelpers = new HashMap<>();

  /**
   * Returns null when the URI lacks either account parameter or no merchant is found for the
   * account. A missing merchant is not cached, so the lookup is retried on the next call. The
   * public operations that call this return null or 0 in that case instead of throwing.
   */
  private synchronized DatabaseHelper getDbHelper(Uri uri) {
    Account account = getAccount(uri);
    if (account == null) {
      ALog.e(this, "no account");
      return null;
    }

    DatabaseHelper dbHelper;
    synchronized (dbHelpers) {
      dbHelper = dbHelpers.get(account);
      if (dbHelper == null) {
        EngineMerchantImpl mId = MerchantFactory.getByAccount(getContext(), account);
        if (mId != null) {
          dbHelper = new DatabaseHelper(getContext(), mId);
          dbHelpers.put(account, dbHelper);
        }
      }
    }

    return dbHelper;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {
    private final Context context;
    private final Merchant merchant;

    DatabaseHelper(Context context, Merchant merchant) {
      // With merchant id "M1" the file is "M1_receipt_registration.db", so each merchant's
      // registrations live in a separate database.
      super(context, String.format(Locale.US, DATABASE_NAME_FORMAT, merchant.getId()), null, DATABASE_VERSION);
      this.context = context;
      this.merchant = merchant;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // uri is UNIQUE, so registering the same URI a second time makes insertOrThrow fail.
      db.execSQL("CREATE TABLE IF NOT EXISTS registration ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "package TEXT NOT NULL,"
          + "uri TEXT NOT NULL UNIQUE"
          + ");");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
      super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      ALog.w(this, "upgrading database from version %s to %s", oldVersion, newVersion);
      db.execSQL("DROP TABLE IF EXISTS registration");
      onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      onUpgrade(db, oldVersion, newVersion);
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) return 0;
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    int rowDeleted = 0;
    long id;
    // A URI that matches neither pattern deletes nothing, returns 0 and sends no notification.
    switch (uriMatcher.match(uri)) {
      case REGISTRATION:
        db.beginTransaction();
        try {
          rowDeleted = db.delete("registration",
              selection, selectionArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case REGISTRATION_ID:
        id = ContentUris.parseId(uri);
        db.beginTransaction();
        try {
          // For id 7 and selection "package=?" the where clause becomes "_id=7 AND (package=?)",
          // so the caller's filter can only narrow the single row.
          rowDeleted = db.delete("registration",
              "_id" + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
              selectionArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
    }
    // Observers are notified only when at least one row was actually removed.
    if (rowDeleted > 0) {
      getContext().getContentResolver().notifyChange(uri, null, false);
    }
    return rowDeleted;
  }

  @Override
  public String getType(Uri uri) {
    switch (uriMatcher.match(uri)) {
      case REGISTRATION:
        return "registration";
      case REGISTRATION_ID:
        return "registration";
      default:
        throw new IllegalArgumentException("unknown URI " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues contentValues) {
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) return null;
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    long id;
    Uri insertUri;
    switch (uriMatcher.match(uri)) {
      case REGISTRATION:
        db.beginTransaction();
        try {
          // insertOrThrow throws SQLException on a constraint failure, such as a duplicate uri or
          // a missing package. endTransaction() then rolls back and the exception reaches the
          // caller.
          id = db.insertOrThrow("registration", null, contentValues);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        if (id > 0) {
          // The new id is appended to the contract's content URI, not to the request URI, so the
          // request's account query parameters are not carried over.
          insertUri = ContentUris.withAppendedId(ReceiptRegistrationContract.Registration.CONTENT_URI, id);
          getContext().getContentResolver().notifyChange(insertUri, null, false);
          return insertUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
      case REGISTRATION_ID:
        // Rows cannot be inserted at a caller-chosen id.
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
    }
    throw new IllegalArgumentException("Unknown Uri " + uri);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) return null;
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    switch (uriMatcher.match(uri)) {
      case REGISTRATION_ID:
        qb.setTables("registration");
        qb.setProjectionMap(registrationProjectionMap);
        long id = ContentUris.parseId(uri);
        // parseId reads the last path segment, so "registration/3" restricts the query to _id=3,
        // ANDed with any selection the caller passes.
        if (id >= 0) qb.appendWhere("_id" + "=" + id);
        break;
      case REGISTRATION:
        qb.setTables("registration");
        qb.setProjectionMap(registrationProjectionMap);
        break;
      default:
        throw new IllegalArgumentException("Unknown Uri " + uri);
    }
    Cursor c = qb.query(dbHelper.getWritableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
    throw new UnsupportedOperationException("update not supported");
  }

  @Override
  public void shutdown() {
    super.shutdown();
    // Every cached per-account helper is closed, and the map is emptied so later requests open
    // fresh helpers.
    ALog.d(this, "shutdown DB helpers, count=%s", dbHelpers.size());
    for (Map.Entry<Account, DatabaseHelper> entry : dbHelpers.entrySet()) {
      DatabaseHelper dbHelper = entry.getValue();
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
    dbHelpers.clear();
  }

  private static Account getAccount(Uri uri) {
    String name = uri.getQueryParameter("account_name");
    String type = uri.getQueryParameter("account_type");
    // Both parameters must be non-empty; with either one missing there is no account, and
    // operations fall back to returning null or 0.
    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(type)) {
      return new Account(name, type);
    }
    return null;
  }
}
