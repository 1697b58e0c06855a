/*
 * Stores print jobs in a separate SQLite database for each merchant and exposes them through
 * content URIs, plus a call() entry point that enqueues print jobs and reports job state. Every
 * query, insert, update and delete first resolves the merchant from the URI's
 * account_name/account_type or token parameters, then reuses or creates a cached DatabaseHelper
 * keyed by merchant id. Deletes remove the image files referenced by each matched row's payload
 * before removing the rows. Each successful insert triggers a trim that goes back through the
 * content resolver to delete rows older than an hour. The call() helpers likewise query back
 * through the resolver using the device account.
 */
package com.calvotro.engine.providers;

import android.accounts.Account;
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
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.printer.PrintData;
import com.calvotro.engine.printer.PrintService;
import com.calvotro.provider.PrintJobsContract;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.job.PrintJob;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused") public class PrintJobsProvider extends ContentProvider {

  /**
   * Merchant id "ABC" yields the file name "ABC_printjobs.db".
   */
  private static final String DATABASE_NAME_FORMAT = "%s_printjobs.db";
  /**
   * Drives DatabaseHelper.onUpgrade; its steps are keyed to versions 6 and 7.
   */
  private static final int DATABASE_VERSION = 7;
  private static final int PRINTJOB = 1;
  private static final int PRINTJOB_ID = 2;

  /**
   * Built with -1, so an unmatched URI yields -1 and falls into each switch's default branch.
   */
  private static final UriMatcher sUriMatcher;
  /**
   * Lists the columns query() exposes, each mapped to itself, including printer_object, which is
   * added by the version 7 upgrade.
   */
  private static final HashMap<String, String> sPrintJobsProjectionMap;
  /**
   * One hour, 3,600,000 ms; rows older than this are removed after each insert.
   */
  private static final long TRIM_AGE = TimeUnit.HOURS.toMillis(1);

  /**
   * One helper per merchant id, filled lazily by getDbHelper under a lock on this map and closed
   * in shutdown().
   */
  private HashMap<String, DatabaseHelper> mDbHelperMap = new HashMap<>();

  static {
    sUriMatcher = new UriMatcher(-1);
    sUriMatcher.addURI("com.calvotro.printjobs", "printjob", PRINTJOB);
    sUriMatcher.addURI("com.calvotro.printjobs", "printjob/#", PRINTJOB_ID);

    sPrintJobsProjectionMap = new HashMap<>();
    sPrintJobsProjectionMap.put("_id", "_id");
    sPrintJobsProjectionMap.put("uuid", "uuid");
    sPrintJobsProjectionMap
        .put("timestamp", "timestamp");
    sPrintJobsProjectionMap.put("type", "type");
    sPrintJobsProjectionMap
        .put("printer", "printer");
    sPrintJobsProjectionMap
        .put("printer_uuid", "printer_uuid");
    sPrintJobsProjectionMap
        .put("printer_object", "printer_object");
    sPrintJobsProjectionMap
        .put("payload", "payload");
    sPrintJobsProjectionMap.put("state", "state");
    sPrintJobsProjectionMap
        .put("status", "status");
    sPrintJobsProjectionMap.put("flags", "flags");
  }

  /**
   * Account name and type take precedence over the token, and both account fields must be
   * non-empty. With neither present, or no matching merchant, it returns null, and callers then
   * return 0 or null instead of throwing.
   */
  private synchronized DatabaseHelper getDbHelper(Uri uri) {

    DatabaseHelper dbHelper;
    Merchant merchant;

    String token = uri.getQueryParameter("token");
    String accountName = uri.getQueryParameter("account_name");
    String accountType = uri.getQueryParameter("account_type");

    if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
      merchant = MerchantFactory.getByAccount(getContext(), new Account(accountName, accountType));
    } else if (!TextUtils.isEmpty(token)) {
      merchant = MerchantFactory.getByToken(getContext(), token);
    } else {
      merchant = null;
    }
    if (merchant == null) {
      ALog.d(this, "Invalid merchant, account name=%s, type=%s, token=%s", accountName,
          accountType, token);
      dbHelper = null;
    } else {
      String id = merchant.getId();
      // Serializes the check-then-put so a single helper is created for each merchant id.
      synchronized (mDbHelperMap) {
        dbHelper = mDbHelperMap.get(id);
        if (dbHelper == null) {
          dbHelper =
              new DatabaseHelper(getContext(), String.format(Locale.US, DATABASE_NAME_FORMAT, id));
          mDbHelperMap.put(id, dbHelper);
        }
      }
    }
    return dbHelper;
  }

  /**
   * Unlike the other mutating methods, an unmatched URI here returns 0 rather than throwing.
   */
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {

    AccountAuthenticator.checkCallerClover(getContext());
    DatabaseHelper helper = getDbHelper(uri);
    if (helper == null) {
      return 0;
    }
    SQLiteDatabase db = helper.getWritableDatabase();
    int count = 0;

    switch (sUriMatcher.match(uri)) {
    case PRINTJOB:
      db.beginTransaction();
      // Runs before the delete, with the same selection, because the image paths are read from
      // rows that the delete then removes. cleanup catches its own exceptions, so the transaction
      // is still ended.
      cleanup(db, selection, selectionArgs);
      try {
        count = db.delete("printjob", selection, selectionArgs);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      break;
    case PRINTJOB_ID:
      long rowId = ContentUris.parseId(uri);
      // For rowId 5 and selection "state=2" this gives "_id=5 AND (state=2)"; the parentheses stop
      // an OR in the caller's selection from widening the match beyond row 5.
      String whereClause =
          "_id=" + rowId + (!TextUtils.isEmpty(selection) ?
              " AND (" + selection + ')' :
              "");

      db.beginTransaction();
      cleanup(db, whereClause, selectionArgs);
      try {
        count = db.delete("printjob", whereClause, selectionArgs);
        db.setTransactionSuccessful();
      } finally {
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

  /**
   * Iterates every row matching the delete's selection; a failure on one row is logged and the
   * loop continues, so one bad payload does not block cleaning the rest.
   */
  private void cleanup(SQLiteDatabase db, String selection, String[] selectionArgs) {
    Cursor query = null;
    try {
      query = db.query("printjob", null, selection,
          selectionArgs, null, null, null);
      if (query != null && query.moveToFirst()) {
        while (!query.isAfterLast()) {
          try {
            cleanup(query);
          } catch (Exception e) {
            ALog.w(this, e, "Failed to clean up print job");
          }
          query.moveToNext();
        }
      }
    } catch (Exception e) {
      ALog.w(this, e, "Failed to query print jobs to clean up");
    } finally {
      if (query != null) {
        query.close();
      }
    }
  }

  /**
   * Parses the payload column as PrintData JSON and deletes each imageUrls entry as a local file
   * path. A parse failure returns early and leaves those files in place.
   */
  private void cleanup(Cursor query) {
    String str = query.getString(query.getColumnIndex("payload"));
    PrintData data;
    try {
      data = PrintData.fromJson(str);
    } catch (IOException e) {
      ALog.w(this, "Failed parsing print data, unable to clean up: %s", str);
      return;
    }
    if (data.imageUrls != null) {
      for (String url : data.imageUrls) {
        File file = new File(url);
        if (file.delete()) {
          ALog.d(this, "Cleaned up image URL: %s", url);
        } else {
          ALog.w(this, "Failed to clean up up image URL: %s", url);
        }
      }
    }
  }

  @Override public String getType(Uri uri) {

    switch (sUriMatcher.match(uri)) {
    case PRINTJOB:
      return "vnd.android.cursor.dir/printjob";
    case PRINTJOB_ID:
      return "vnd.android.cursor.item/printjob";
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  /**
   * Accepts only the collection URI. The change notification uses the contract's content URI with
   * the new id, not the request URI.
   */
  @Override public Uri insert(Uri uri, ContentValues initialValues) {

    AccountAuthenticator.checkCallerEngine(getContext());
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return null;
    }
    Uri insertUri;
    long rowId;
    switch (sUriMatcher.match(uri)) {
    case PRINTJOB_ID:
      throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
    case PRINTJOB:
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      db.beginTransaction();
      try {
        // insertOrThrow throws on failure. Because uuid is UNIQUE ON CONFLICT REPLACE, inserting
        // an existing uuid replaces the older row, and the job gets a new _id.
        rowId = db.insertOrThrow("printjob", null, initialValues);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      if (rowId > 0L) {
        insertUri = ContentUris.withAppendedId(PrintJobsContract.PrintJob.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(insertUri, null, false);

        // Reuses the request URI so its merchant parameters route the trim to this same database.
        trim(uri);

        return insertUri;
      } else {
        throw new SQLException("Failed to insert row into " + uri);
      }
    default:
      throw new IllegalArgumentException("Unknown Uri " + uri);
    }
  }

  /**
   * For an id URI, the row restriction is appended to the builder's WHERE, and the builder
   * combines it with the caller's selection.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {

    SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();

    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return null;
    }

    switch (sUriMatcher.match(uri)) {
    case PRINTJOB:
      sqLiteQueryBuilder.setTables("printjob");
      sqLiteQueryBuilder.setProjectionMap(sPrintJobsProjectionMap);
      break;
    case PRINTJOB_ID:
      sqLiteQueryBuilder.setTables("printjob");
      sqLiteQueryBuilder.setProjectionMap(sPrintJobsProjectionMap);
      long rowId = ContentUris.parseId(uri);
      if (rowId >= 0L) {
        sqLiteQueryBuilder
            .appendWhere("_id=" + rowId);
      }
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri " + uri);
    }

    // The first open of a helper creates or upgrades the schema, so even reads go through the
    // writable handle.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    Cursor cursor = sqLiteQueryBuilder.query(db, projection, selection,
        selectionArgs, null, null, sortOrder);
    // Ties the cursor to the request URI, so the notifyChange calls in insert, update and delete
    // reach its observers.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @Override public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

    AccountAuthenticator.checkCallerEngine(getContext());
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return 0;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    String whereClause;
    String selection;
    int rowsUpdated = 0;
    switch (sUriMatcher.match(uri)) {
    case PRINTJOB_ID:
      long id = ContentUris.parseId(uri);
      db.beginTransaction();
      try {
        // Same combination as delete: id 5 with where "state=2" becomes "_id=5 AND (state=2)".
        whereClause = "_id=" + id;
        if (!TextUtils.isEmpty(where)) {
          selection = whereClause + " AND (" + where + ')';
        } else {
          selection = whereClause;
        }
        rowsUpdated =
            db.update("printjob", values, selection, whereArgs);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      break;
    case PRINTJOB:
      db.beginTransaction();
      try {
        rowsUpdated =
            db.update("printjob", values, where, whereArgs);
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    if (rowsUpdated > 0) {
      getContext().getContentResolver().notifyChange(uri, null, false);
    }
    return rowsUpdated;
  }

  /**
   * Clears the caller's identity so the resolver queries and PrintService run as this process.
   * Each result is stored under the method name as key, and an unknown method returns null.
   */
  @Override public Bundle call(String method, String arg, Bundle extras) {

    long token = Binder.clearCallingIdentity();
    // The identity is restored here because this early return bypasses the finally block below.
    if (extras == null) {
      Binder.restoreCallingIdentity(token);
      return null;
    }
    try {
      // Required before getParcelable so the Printer and PrintJob classes can be resolved from
      // this provider's class loader.
      extras.setClassLoader(getClass().getClassLoader());
      if ("print".equals(method)) {
        String id = print((Printer) extras.getParcelable("printer"),
            (PrintJob) extras.getParcelable("printJob"));
        Bundle result = new Bundle();
        result.putString(method, id);
        return result;
      } else if ("getState".equals(method)) {
        // When the printer has no jobs, the bundle is returned without the "getState" key.
        Integer state = getState(extras.getString("printerId"));
        Bundle result = new Bundle();
        if (state != null) {
          result.putInt(method, state);
        }
        return result;
      } else if ("getPrintJobIds".equals(method)) {
        ArrayList<String> jobIds = getPrintJobIds(extras.getInt("printJobState"));
        Bundle result = new Bundle();
        result.putStringArrayList(method, jobIds);
        return result;
      } else {
        ALog.w(this, "unhandled method: %s", method);
      }
    } finally {
      Binder.restoreCallingIdentity(token);
    }
    return null;
  }

  // the state of the printer's latest job
  private Integer getState(String printerId) {
    // Queries through the resolver with the device account's URI, so getDbHelper resolves the
    // merchant by account. The "_id DESC" order puts the newest row first.
    Integer state = null;
    Cursor cursor = null;
    try {
      cursor =
          getContext().getContentResolver().query(PrintJobsContract.PrintJob
                  .contentUriWithAccount(CloverAccount.getAccount(getContext())), null,
              "printer_uuid=?", new String[] {
                  printerId
              }, "_id DESC");
      if (cursor != null && cursor.moveToFirst()) {
        state =
            cursor.getInt(cursor.getColumnIndex("state"));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return state;
  }

  /**
   * Returns the enqueued job's id from PrintService, or null when the printer, the job, or the
   * merchant is missing, or when a reprint is refused.
   */
  private String print(Printer req, PrintJob printJob) {

    if (req == null) {
      ALog.e(this, "no printers to handle print job: %s", printJob);
      return null;
    }
    if (printJob == null) {
      ALog.e(this, "print job is null");
      return null;
    }
    Account account = CloverAccount.getAccount(getContext());
    Merchant merchant = MerchantFactory.getByAccount(getContext(), account);
    if (merchant == null) {
      ALog.e(this, "unable to obtain merchant for account: %s", account);
      return null;
    }
    Employee activeEmployee = merchant.getActiveEmployee();
    // A missing active employee is only logged; the reprint check below treats it as the EMPLOYEE
    // role.
    if (activeEmployee == null) {
      ALog.e(this, "no active employee for account: %s", account);
    }

    // A restricted reprint by an EMPLOYEE is refused only when the merchant's receipt properties
    // require a manager; any other role passes.
    if (PrintService.isReprint(printJob) && !PrintService.isReprintAllowed(printJob)) {
      Employee.Role employeeRole = Employee.Role.EMPLOYEE;
      if (activeEmployee != null) {
        employeeRole = activeEmployee.getRole();
      }
      if (employeeRole == Employee.Role.EMPLOYEE &&
          merchant.getReceiptProperties().isReprintRequiresManager()) {
        ALog.e(this, "reprint not allowed for print job: %s, employee: %s, role: %s", printJob,
            activeEmployee, employeeRole);
        return null;
      }
    }

    return PrintService.doEnqueue(getContext(), account, req, printJob);
  }

  /**
   * Collects the uuid of every row in the given state, passing the state as a string argument (2
   * becomes "2"). It returns an empty list when nothing matches.
   */
  private ArrayList<String> getPrintJobIds(int state) {
    ArrayList<String> jobIds = new ArrayList<>();
    Cursor cursor = null;
    try {
      cursor =
          getContext().getContentResolver().query(PrintJobsContract.PrintJob
                  .contentUriWithAccount(CloverAccount.getAccount(getContext())), null,
              "state=?", new String[] {
                  Integer.toString(state)
              }, null);
      if (cursor != null && cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          jobIds.add(cursor.getString(cursor.getColumnIndex("uuid")));
          cursor.moveToNext();
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return jobIds;
  }

  /**
   * With now = 10,000,000 ms the clause is "timestamp < 6400000". Because the delete goes through
   * the resolver, it runs this provider's delete, including its caller check and image cleanup.
   * Errors are logged and the method returns false.
   */
  private boolean trim(Uri uri) {
    String where = "timestamp < " + (System.currentTimeMillis()
        - TRIM_AGE);
    try {
      int count = getContext().getContentResolver().delete(uri, where, null);
      ALog.i(this, "Trimmed %d rows", count);
      return true;
    } catch (Exception e) {
      ALog.e(this, e, "Error trimming database");
    }
    return false;
  }

  /**
   * Nothing to set up here; database helpers are created on demand in getDbHelper.
   */
  @Override public boolean onCreate() {

    return true;
  }

  /**
   * Closes every cached helper, without removing the entries from the map.
   */
  @SuppressLint("NewApi")
  @Override public void shutdown() {
    super.shutdown();
    ALog.d(this, "shutdown dbHelperMap count=%s", mDbHelperMap.size());
    for (Map.Entry<String, DatabaseHelper> entry : mDbHelperMap.entrySet()) {
      DatabaseHelper db  = entry.getValue();
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Opens one merchant's print job database file, named by DATABASE_NAME_FORMAT.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context, String name) {

      super(context, name, null, DATABASE_VERSION);
    }

    @Override public void onCreate(SQLiteDatabase db) {

      // Starting from -1 runs every upgrade step: create the table, then add printer_object. A new
      // database therefore ends with the same schema as an upgraded one.
      onUpgrade(db, -1, DATABASE_VERSION);
    }

    private void createTable(SQLiteDatabase db)
    {
      // payload is NOT NULL, so an insert without it fails in insertOrThrow. A uuid conflict
      // replaces the existing row.
      db.execSQL("CREATE TABLE IF NOT EXISTS printjob ("
                 + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                 + "uuid VARCHAR(255) UNIQUE ON CONFLICT REPLACE,"
                 + "timestamp timestamp default CURRENT_TIMESTAMP,"
                 + " type INTEGER DEFAULT 0,"
                 + "printer INTEGER DEFAULT 0,"
                 + "printer_uuid TEXT,"
                 + "payload TEXT NOT NULL,"
                 + "state INTEGER DEFAULT 0,"
                 + "status TEXT,"
                 + "flags INTEGER DEFAULT 0"
                 + ");");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      ALog.w(this, "Upgrading database from version %s to %s", oldVersion, newVersion);
      // Databases older than version 6 lose all stored jobs, because the table is dropped and
      // recreated. A failure is logged, not rethrown.
      if (oldVersion < 6) {
        try {
          // Delete the table
          db.execSQL("DROP TABLE IF EXISTS printjob");

          // Create a new table
          createTable(db);

        } catch (Exception e) {
          ALog.e(this, e, "failed to upgrade (old version: %d, new version: %d)", oldVersion, newVersion);
        }
      }

      // Runs after the version 6 step, so a freshly created table also gains printer_object. If
      // the column already exists, the resulting error is only logged.
      if (oldVersion < 7) {
        try {
          // Add the printer_object column
          String alterTableCmd = "ALTER TABLE printjob ADD COLUMN printer_object TEXT";
          db.execSQL(alterTableCmd);
        } catch (Exception e) {
          ALog.e(this, e, "failed to alter add column %s (old version: %d, new version: %d)", "printer_object", oldVersion, newVersion);
        }
      }
    }

    @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      ALog.w(this, "Downgrading database from version %s to %s", oldVersion, newVersion);
      // Downgrades discard all jobs and rebuild through onCreate, which gives the full current
      // schema.
      db.execSQL("DROP TABLE IF EXISTS printjob");
      onCreate(db);
    }
  }
}
