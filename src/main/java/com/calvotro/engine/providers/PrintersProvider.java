/*
 * Exposes printer devices and their categories through a content provider, keeping each account's
 * data in its own SQLite database and pushing changes to a merchant printers endpoint through a
 * task queue. Each request resolves an Account from the URI's query parameters, and getDbHelper
 * maps it to a cached DatabaseHelper that creates the schema, refreshes the type_details lookup on
 * open and migrates old versions. Device inserts and updates can queue a create-or-update request,
 * and deleting category rows can queue a printer delete. sync fetches the server's printer list,
 * and merge writes it into local storage through PrinterServiceImpl, reusing local UUIDs when MAC
 * addresses match.
 */
package com.calvotro.engine.providers;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.printers.requests.CreateOrUpdatePrintersRequest;
import com.calvotro.core.api.printers.responses.PrinterListResponse;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.WhereClause;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.engine.printer.PrinterServiceImpl;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.PrinterContract;
import com.calvotro.sdk.v1.printer.UnknownTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the com.calvotro.printers authority with one SQLite database per account. Every URI must
 * carry account_name and account_type query parameters; without them, or without a merchant for
 * that account, writes return 0 or null and queries return null.
 */
public class PrintersProvider extends ContentProvider {

  /**
   * Filled with the merchant id, so each merchant gets its own file; an id of "M1" gives
   * "M1_printers.db".
   */
  private static final String DATABASE_NAME_FORMAT = "%s_printers.db";
  /**
   * Raising this runs onUpgrade on existing files; a file with a higher version runs onDowngrade,
   * which rebuilds the tables empty.
   */
  private static final int DATABASE_VERSION = 4;

  /**
   * Maps paths under the provider's authority to the integer codes below; unmatched URIs give
   * NO_MATCH (-1).
   */
  private static final UriMatcher uriMatcher;
  private static final int DEVICES = 3;
  /**
   * Each *_ID code matches the collection path plus a numeric row id; only delete acts on
   * DEVICES_ID and CATEGORIES_ID, while query, insert and update throw for them and getType throws
   * for every *_ID code.
   */
  private static final int DEVICES_ID = 4;
  private static final int CATEGORIES = 5;
  private static final int CATEGORIES_ID = 6;
  private static final int DEVICE_CATEGORIES = 7;
  private static final int DEVICE_CATEGORIES_ID = 8;

  /**
   * Lookup table holding one row per LegacyType constant, refreshed in onOpen.
   */
  private static final String TYPE_DETAILS_TABLE_NAME = "type_details";
  /**
   * View joining devices to type_details on type, so device queries also return typeDetails.
   */
  private static final String DEVICE_WITH_TYPE_DETAILS_VIEW_NAME = "device_type_details";

  /**
   * Identity maps for SQLiteQueryBuilder: only columns named as keys may appear in a projection,
   * and a null projection selects exactly these columns.
   */
  private static final Map<String, String> devicesProjectionMap;
  private static final Map<String, String> categoriesProjectionMap;
  private static final Map<String, String> deviceCategoriesProjectionMap;

  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("com.calvotro.printers", "devices", DEVICES);
    uriMatcher.addURI("com.calvotro.printers", "devices/#", DEVICES_ID);
    uriMatcher.addURI("com.calvotro.printers", "categories", CATEGORIES);
    uriMatcher.addURI("com.calvotro.printers", "categories/#", CATEGORIES_ID);
    // category_devices is a view; insert and update reject its code and delete ignores it, so only
    // query uses it.
    uriMatcher.addURI("com.calvotro.printers", "category_devices", DEVICE_CATEGORIES);
    uriMatcher.addURI("com.calvotro.printers", "category_devices/#", DEVICE_CATEGORIES_ID);

    devicesProjectionMap = new HashMap<String, String>();
    devicesProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
    devicesProjectionMap.put("uuid", "uuid");
    devicesProjectionMap.put("type", "type");
    // typeDetails comes from the joined type_details table, not from devices itself.
    devicesProjectionMap.put("typeDetails", "typeDetails");
    devicesProjectionMap.put("name", "name");
    devicesProjectionMap.put("mac", "mac");
    devicesProjectionMap.put("ip", "ip");

    categoriesProjectionMap = new HashMap<String, String>();
    categoriesProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
    categoriesProjectionMap.put("device_uuid", "device_uuid");
    categoriesProjectionMap.put("category", "category");

    deviceCategoriesProjectionMap = new HashMap<String, String>();
    deviceCategoriesProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
    deviceCategoriesProjectionMap.put("uuid", "uuid");
    deviceCategoriesProjectionMap.put("type", "type");
    deviceCategoriesProjectionMap.put("typeDetails", "typeDetails");
    deviceCategoriesProjectionMap.put("name", "name");
    deviceCategoriesProjectionMap.put("mac", "mac");
    deviceCategoriesProjectionMap.put("ip", "ip");
    // category comes from the categories side of the category_devices view.
    deviceCategoriesProjectionMap.put("category", "category");

  }
  /**
   * One helper per Account, filled lazily by getDbHelper and emptied by shutdown; Account equality
   * is by name and type, so URIs with the same account parameters share a helper.
   */
  private final HashMap<Account, DatabaseHelper> dbHelpers = new HashMap<Account, DatabaseHelper>();

  /**
   * Creates, opens and migrates the schema for one merchant's database file.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    private final Context context;
    private final Merchant merchant;

    DatabaseHelper(Context context, Merchant merchant) {
      // The file name comes from merchant.getId(), so merchant must be non-null; getDbHelper only
      // builds a helper after a null check.
      super(context, String.format(Locale.US, DATABASE_NAME_FORMAT, merchant.getId()), null,
          DATABASE_VERSION);
      this.context = context;
      this.merchant = merchant;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // SQLite treats NULLs as distinct under UNIQUE, so several devices may lack a mac, but two
      // with the same non-null mac or the same uuid conflict; insert and update resolve that with
      // CONFLICT_REPLACE.
      db.execSQL("CREATE TABLE IF NOT EXISTS devices (" +
          BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          "uuid TEXT NOT NULL UNIQUE," +
          "mac TEXT DEFAULT NULL UNIQUE," +
          "ip TEXT DEFAULT NULL," +
          "name TEXT NOT NULL," +
          "type TEXT NOT NULL" +
          ");");

      db.execSQL("CREATE TABLE IF NOT EXISTS " + TYPE_DETAILS_TABLE_NAME + " (" +
          BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          "type TEXT NOT NULL," +
          "typeDetails TEXT NOT NULL" +
          ");");

      // A category row names its device by uuid; the pair is unique, so a device holds each
      // category at most once, and deleting or changing a device's uuid cascades here once foreign
      // keys are on.
      db.execSQL("CREATE TABLE IF NOT EXISTS categories (" +
          BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
          "device_uuid TEXT NOT NULL," +
          "category TEXT NOT NULL," +
          "UNIQUE (device_uuid,category)," +
          // the following is a foreign key declaration
          "  FOREIGN KEY(device_uuid)" +
          " REFERENCES devices(uuid)" +
          " ON DELETE CASCADE" +
          " ON UPDATE CASCADE" +
          ");");

      // Both tables have _id, so devices._id is re-aliased to make _id in the view the device row
      // id; the LEFT JOIN keeps devices whose type has no details row.
      db.execSQL("CREATE VIEW IF NOT EXISTS " + DEVICE_WITH_TYPE_DETAILS_VIEW_NAME + " AS " +
          "SELECT *, devices." + BaseColumns._ID + " AS " +
          BaseColumns._ID +
          " FROM devices" +
          " LEFT JOIN " + TYPE_DETAILS_TABLE_NAME +
          " ON devices.type=" +
          TYPE_DETAILS_TABLE_NAME + ".type;");

      // The WHERE on category drops devices with no category, so the LEFT JOIN acts as an inner
      // join; _id here is the category row id, giving one row per device-category pair.
      db.execSQL("CREATE VIEW IF NOT EXISTS category_devices AS " +
          "SELECT *, categories." + BaseColumns._ID +
          " AS " + BaseColumns._ID +
          " FROM " + DEVICE_WITH_TYPE_DETAILS_VIEW_NAME +
          " LEFT JOIN categories" +
          " ON " + DEVICE_WITH_TYPE_DETAILS_VIEW_NAME + ".uuid=" +
          "categories.device_uuid" +
          " WHERE category IS NOT NULL;");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
      super.onOpen(db);
      // SQLite leaves foreign keys off per connection, so they are switched on at every open to
      // make the categories cascade work.
      db.setForeignKeyConstraintsEnabled(true);

      Cursor cursor = null;
      int numTypeDetails = 0;
      try {
        cursor = db.query(TYPE_DETAILS_TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null) {
          numTypeDetails = cursor.getCount();
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }

      // Only the row count is compared with the number of LegacyType constants; with, say, 5 rows
      // and 6 constants, all rows are deleted and one per constant is reinserted in a single
      // transaction.
      if (numTypeDetails != LegacyType.values().length) {
        ALog.i(
            PrintersProvider.class, "Updating table " + TYPE_DETAILS_TABLE_NAME);
        db.beginTransaction();
        try {
          // The where clause "1" matches every row.
          db.delete(TYPE_DETAILS_TABLE_NAME, "1", null);
          for (LegacyType type : LegacyType.values()) {
            ContentValues cv = new ContentValues();
            cv.put("type", type.name());
            cv.put("typeDetails",
                type.toTypeDetails().getJSONObject().toString());
            db.insert(TYPE_DETAILS_TABLE_NAME, null, cv);
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      ALog.w(this, "upgrading database from version %s to %s", oldVersion, newVersion);
      // Files at version 1 or earlier lose all devices and categories and get the current schema.
      if (oldVersion <= 1) {
        // no preservation
        db.execSQL("DROP TABLE IF EXISTS devices");
        db.execSQL("DROP TABLE IF EXISTS categories");
        db.execSQL("DROP VIEW IF EXISTS category_devices");
        onCreate(db);
        return;
      } else if (oldVersion <= 2) {
        db.execSQL("DROP VIEW IF EXISTS category_devices");
        onCreate(db);
      }
      // Runs for every upgrade that gets past the version-1 branch, since DATABASE_VERSION is 4
      // and oldVersion is lower on any upgrade.
      if (oldVersion <= 4) {
        try {
          // remove SEIKO_REMOTE printers and their categories
          final WhereClause typeWC = WhereClause.equal("type", LegacyType.SEIKO_REMOTE.name());

          // Foreign keys are only enabled in onOpen, which SQLiteOpenHelper calls after onUpgrade,
          // so category rows are deleted by hand here rather than by cascade.
          Cursor cursor = null;
          try {
            cursor = db.query("devices", null, typeWC.where, typeWC.whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
              while (!cursor.isAfterLast()) {
                String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                final WhereClause uuidWC = WhereClause.equal("device_uuid", uuid);
                int categoryRet = db.delete("categories", uuidWC.where, uuidWC.whereArgs);
                ALog.i(this, "Deleted SEIKO_REMOTE categories UUID: %s (%d)", uuid, categoryRet);
                // This delete uses the type filter rather than the uuid, so it matches every
                // device of that type, not only the current row.
                int deviceRet = db.delete("devices", typeWC.where, typeWC.whereArgs);
                ALog.i(this, "Deleted SEIKO_REMOTE device UUID: %s (%d)", uuid, deviceRet);
                cursor.moveToNext();
              }
            }
          } finally {
            if (cursor != null) {
              cursor.close();
            }
          }
        } catch (Exception e) {
          ALog.e(this, e, "Failed deleting seiko remote printers from devices table");
        }
      }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Passing 0 takes the version-1 branch, so a downgrade drops devices and categories and
      // rebuilds them empty.
      onUpgrade(db, 0, newVersion);
    }
  }

  /**
   * Returns null when the URI lacks account parameters or no merchant exists for the account; a
   * null result is not cached, so the lookup is retried on the next call. The method lock and the
   * map lock both serialize access to dbHelpers.
   */
  private synchronized DatabaseHelper getDbHelper(Uri uri) {
    Account account = getAccount(uri);
    if (account == null) {
      ALog.e(this, "no account");
      return null;
    }
    synchronized (dbHelpers) {
      DatabaseHelper dbHelper = dbHelpers.get(account);
      if (dbHelper == null) {
        EngineMerchantImpl merchant = MerchantFactory.getByAccount(getContext(), account);
        if (merchant != null) {
          dbHelper = new DatabaseHelper(getContext(), merchant);
          dbHelpers.put(account, dbHelper);
        }
      }
      return dbHelper;
    }
  }

  @Override
  public int delete(Uri uri, String whereClause, String[] whereArgs) {
    AccountAuthenticator.checkCallerClover(getContext());
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return 0;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ALog.v(this, "+delete uri=%s whereClause=%s whereArgs=%s", uri, whereClause, Arrays.toString(whereArgs));
    int count = 0;
    // Codes without a case here, including category_devices and its id form, fall through and
    // return 0.
    switch (uriMatcher.match(uri)) {
      case DEVICES:
        try {
          db.beginTransaction();
          // Removing a device cascades to its category rows, because onOpen enables foreign keys.
          count = db.delete("devices", whereClause, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case DEVICES_ID:
        long id = ContentUris.parseId(uri);
        try {
          db.beginTransaction();
          // With uri .../devices/7 and whereClause "name=?", the statement filters on "_id=7 AND
          // (name=?)", so the caller's clause can only narrow the id match.
          count = db.delete("devices", BaseColumns._ID + "=" + id
              + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ")" : ""), whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case CATEGORIES:
        // Look up the affected printer before the categories are deleted, so the server can be
        // told about the delete afterwards.
        Printer existingPrinter = null;
        try {
          db.beginTransaction();
          Cursor deviceCursor = null;
          try {
            // Runs this provider's own query on the same CATEGORIES URI and clauses inside the
            // open transaction, reading the rows about to be deleted; only the first matching row
            // is looked up.
            deviceCursor = query(uri, null, whereClause, whereArgs, null);
            if (null != deviceCursor && deviceCursor.moveToFirst()) {
              Printer tempPrinter = new Printer.Builder().cursor(deviceCursor).build();
              // get the full Printer from the PrinterService (a category row names its device by device_uuid)
              existingPrinter = new PrinterServiceImpl(getContext(), getAccount(uri))
                  .get(deviceCursor.getString(deviceCursor.getColumnIndex("device_uuid")), tempPrinter.category);
            }
          } finally {
            if (null != deviceCursor) {
              deviceCursor.close();
            }
          }
          count = db.delete("categories", whereClause, whereArgs);
          db.setTransactionSuccessful();

          // The server delete is queued only when local rows were removed, and it is queued before
          // endTransaction commits the local delete.
          if (count > 0 && null != existingPrinter) {
            // queue the printer delete on the server
            delete(uri, existingPrinter);
          }
        } finally {
          db.endTransaction();
        }
        break;
      case CATEGORIES_ID:
        id = ContentUris.parseId(uri);
        try {
          db.beginTransaction();
          count = db.delete("categories", BaseColumns._ID + "=" + id
              + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ")" : ""), whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
    }
    // Both the requested URI and the account's category_devices URI are notified, because the view
    // reads from devices and categories alike.
    if (count > 0) {
      getContext().getContentResolver().notifyChange(uri, null, false);
      getContext().getContentResolver().notifyChange(
          new PrinterContract.DeviceCategories.UriBuilder().account(getAccount(uri)).build(),
          null, false);
    }
    ALog.v(this, "-delete");
    return count;
  }

  @Override
  public String getType(Uri uri) {
    // Only the three collection codes have a type; any id URI or unknown path throws
    // IllegalArgumentException.
    switch (uriMatcher.match(uri)) {
      case DEVICES:
        return "devices";
      case CATEGORIES:
        return "categories";
      case DEVICE_CATEGORIES:
        return "category_devices";
      default:
        throw new IllegalArgumentException("unknown URI " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {
    // Every write entry point runs the authenticator's caller check before touching the database.
    AccountAuthenticator.checkCallerClover(getContext());
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return null;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    ALog.v(this, "+insert uri=%s values=%s", uri, initialValues);

    int uriType = uriMatcher.match(uri);
    Uri retUri = null;
    long rowId = 0l;
    switch (uriType) {
      case DEVICES:
        try {
          db.beginTransaction();
          // The uuid check throws inside the try; the catch handles only constraint errors, so
          // this IllegalArgumentException escapes after endTransaction rolls back.
          if (initialValues.getAsString("uuid") == null) {
            throw new IllegalArgumentException("no UUID passed to update: " + uri);
          }
          // CONFLICT_REPLACE removes any existing row with the same uuid or mac before inserting,
          // so a replaced device comes back under a new _id.
          rowId = db.insertWithOnConflict(
              "devices", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
          db.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
          ALog.e(this, e, "failed to insert device");
        } finally {
          db.endTransaction();
        }
        // A caught constraint error leaves rowId at 0, so this branch is skipped and the method
        // ends at the SQLException below.
        if (rowId > 0) {
          // The returned URI is built from Devices.CONTENT_URI plus the row id, without the
          // account query parameters of the request.
          retUri = ContentUris.withAppendedId(PrinterContract.Devices.CONTENT_URI, rowId);
          getContext().getContentResolver().notifyChange(retUri, null, false);
          getContext().getContentResolver().notifyChange(
              new PrinterContract.DeviceCategories.UriBuilder().account(getAccount(uri)).build(),
              null, false);
          // The server is only told for URIs that PrinterContract.isSync accepts; the printer is
          // reread by uuid so the request carries the stored values.
          if (PrinterContract.isSync(uri)) {
            createOrUpdate(uri, initialValues.getAsString("uuid"));
          }
          return retUri;
        }
        break;
      case CATEGORIES:
        try {
          db.beginTransaction();
          // No device_uuid check here; a category naming an unknown device fails the foreign key,
          // is logged, and ends in the SQLException below.
          rowId = db.insertWithOnConflict(
              "categories", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
          db.setTransactionSuccessful();
        } catch (SQLiteConstraintException e) {
          ALog.e(this, e, "failed to insert category");
        } finally {
          db.endTransaction();
        }
        if (rowId > 0) {
          retUri = ContentUris.withAppendedId(PrinterContract.Categories.CONTENT_URI, rowId);
          getContext().getContentResolver().notifyChange(retUri, null, false);
          getContext().getContentResolver().notifyChange(
              new PrinterContract.DeviceCategories.UriBuilder().account(getAccount(uri)).build(),
              null, false);

          return retUri;
        }
        break;
      default:
        throw new IllegalArgumentException("unknown uri " + uri);
    }
    ALog.v(this, "-insert");
    // Reached only when a matched insert produced no row.
    throw new SQLException("failed to insert row into: " + uri);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return null;
    }
    // Only the three collection URIs can be queried; id URIs throw.
    switch (uriMatcher.match(uri)) {
      case DEVICES:
        // Device queries read the view so each row carries its type's typeDetails.
        builder.setTables(DEVICE_WITH_TYPE_DETAILS_VIEW_NAME);
        builder.setProjectionMap(devicesProjectionMap);
        break;
      case CATEGORIES:
        builder.setTables("categories");
        builder.setProjectionMap(categoriesProjectionMap);
        break;
      case DEVICE_CATEGORIES:
        builder.setTables("category_devices");
        builder.setProjectionMap(deviceCategoriesProjectionMap);
        break;
      default:
        throw new IllegalArgumentException("unknown uri: " + uri);
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    Cursor c = builder.query(
        db, projection, selection, selectionArgs, null, null, sortOrder);
    // Observers of the cursor hear about the notifyChange calls that insert, update and delete
    // make on matching URIs.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
    AccountAuthenticator.checkCallerClover(getContext());
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return 0;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // The transaction opens before the switch, so an unknown URI or a missing uuid throws and the
    // finally block rolls back with nothing committed.
    db.beginTransaction();
    ALog.v(this, "+update uri=%s values=%s selection=%s selectionArgs=%s", uri, initialValues,
        selection, Arrays.toString(selectionArgs));
    int uriType = uriMatcher.match(uri);
    int rowsUpdated = 0;
    try {
      switch (uriType) {
        case DEVICES:
          String uuid = initialValues.getAsString("uuid");
          if (uuid == null) {
            throw new IllegalArgumentException("no UUID passed to update: " + uri);
          }
          // The uuid is only checked for presence; the rows changed are chosen by selection, and
          // with CONFLICT_REPLACE a uuid or mac that collides with another device replaces that
          // row.
          rowsUpdated = db.updateWithOnConflict(
              "devices", initialValues, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
          // Notifications and the sync request below run after setTransactionSuccessful but before
          // endTransaction commits.
          db.setTransactionSuccessful();

          if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
            getContext().getContentResolver().notifyChange(
                new PrinterContract.DeviceCategories.UriBuilder().account(getAccount(uri)).build(),
                null, false);
            if (PrinterContract.isSync(uri)) {
              createOrUpdate(uri, uuid);
            }
          }
          break;

        case CATEGORIES:
          // device_uuid must be present in the values even though selection alone picks the rows
          // to change.
          uuid = initialValues.getAsString("device_uuid");
          if (uuid == null) {
            throw new IllegalArgumentException("no UUID passed to update: " + uri);
          }
          rowsUpdated = db.updateWithOnConflict(
              "categories", initialValues, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
          db.setTransactionSuccessful();
          if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
            getContext().getContentResolver().notifyChange(
                new PrinterContract.DeviceCategories.UriBuilder().account(getAccount(uri)).build(),
                null, false);
          }
          break;
        default:
          throw new IllegalArgumentException("unknown URI: " + uri);
      }
      ALog.v(this, "-update");
      return rowsUpdated;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public boolean onCreate() {
    // No setup here; each account's database opens lazily in getDbHelper on its first request.
    return true;
  }

  @Override
  public void shutdown() {
    super.shutdown();
    ALog.d(this, "shutdown DB helpers, count=%s", dbHelpers.size());
    // Closes every cached helper and clears the map, so a later request builds a fresh helper.
    for (Map.Entry<Account, DatabaseHelper> entry : dbHelpers.entrySet()) {
      DatabaseHelper dbHelper = entry.getValue();
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
    dbHelpers.clear();
  }

  /**
   * Looks up the stored printer by uuid and category, then queues the same server delete as the
   * Printer overload.
   */
  private void delete(Uri uri, String uuid, Category category) {
    Printer vo = new PrinterServiceImpl(getContext(), getAccount(uri)).get(uuid, category);
    delete(uri, vo);
  }

  private void delete(Uri uri, Printer printer) {
    AccountAuthenticator.checkCallerClover(getContext());
    // A printer without a MAC, or a request with no merchant for its account, returns without
    // queuing anything.
    if (printer.mac == null) {
      return;
    }
    Account account = getAccount(uri);
    Merchant merchant = MerchantFactory.getByAccount(getContext(), account);
    if (merchant == null) {
      return;
    }
    // The printer is addressed by MAC in the path; merchant "M1" and mac "AA" give
    // "/v2/merchant/M1/printers/AA/delete".
    final String path = String.format(Locale.US, "/v2/merchant/%s/printers/%s/delete",
        merchant.getId(), printer.mac);
    // Queues the POST with an empty CoreBaseRequest body instead of sending it inline.
    TaskQueueHelper.addPostAsync(getContext(), path, new CoreBaseRequest(), 0, null);
  }

  private void createOrUpdate(Uri uri, String uuid) {
    // A uuid with no stored printer queues nothing.
    Printer printer = new PrinterServiceImpl(getContext(), getAccount(uri)).getByUuid(uuid);
    if (printer == null) {
      return;
    }
    createOrUpdate(uri, printer);
  }

  /**
   * Copies name, ip and mac into the request message; if the type is not a known LegacyType, model
   * stays unset and the message is still returned.
   */
  private static com.calvotro.core.api.printers.Printer toMessage(Printer vo) {
    final com.calvotro.core.api.printers.Printer message = new com.calvotro.core.api.printers.Printer();
    message.name = vo.getName();
    message.ipAddress = vo.getIp();
    message.mac = vo.getMac();
    try {
      message.model = LegacyType.fromType(vo.getType()).model;
    } catch (UnknownTypeException e) {
      ALog.w(PrintersProvider.class, "Unknown printer type %s", vo.getType());
    }
    return message;
  }

  private void createOrUpdate(Uri uri, Printer vo) {
    if (vo.mac == null) {
      return;
    }
    Account account = getAccount(uri);
    Merchant merchant = MerchantFactory.getByAccount(getContext(), account);
    if (merchant == null) {
      return;
    }
    final com.calvotro.core.api.printers.Printer message = toMessage(vo);
    // Create and update both post to the merchant's printers collection path, with the printer
    // wrapped by CreateOrUpdatePrintersRequest.
    final String path = String.format(Locale.US, "/v2/merchant/%s/printers",
        merchant.getId());
    final CreateOrUpdatePrintersRequest data = CreateOrUpdatePrintersRequest.createInstance(message);

    TaskQueueHelper.addPostAsync(getContext(), path, data, 0, null);
  }

  /**
   * Fetches the server's printer list with the merchant's token and merges it locally; a null
   * merchant or null response leaves local printers unchanged.
   */
  public static void sync(Context context, Merchant merchant) {
    if (merchant == null) {
      return;
    }
    final String path = DeviceService.getDeviceService(context).buildUrl(
        String.format(Locale.US, "/v2/merchant/%s/printers", merchant.getId()));
    PrinterListResponse printers = CloverOkHttpClient.instance(context).get(
        path, PrinterListResponse.class, merchant.getToken());
    if (printers != null) {
      merge(context, merchant, printers);
    }
  }

  /**
   * Maps a server message to a local Printer with no uuid set; a model that matches no LegacyType
   * throws UnknownTypeException, which merge uses to skip the entry.
   */
  public static Printer toPrinter(com.calvotro.core.api.printers.Printer message) throws UnknownTypeException {
    final LegacyType legacyType = LegacyType.valueOfModel(message.model);
    return new Printer.Builder()
        .mac(message.mac)
        .ip(message.ipAddress)
        .name(message.name)
        .type(legacyType.toType())
        .build();
  }

  /**
   * Null-safe equality: (null, null) gives true, (null, "AA") gives false, otherwise o1.equals(o2)
   * decides.
   */
  public static boolean equals(Object o1, Object o2) {
    return o1 == null ? o2 == null : o1.equals(o2);
  }

  private static void merge(
      Context context, Merchant merchant, PrinterListResponse printers) {
    final PrinterServiceImpl printerService = new PrinterServiceImpl(context, merchant.getAccount(), false);
    final List<com.calvotro.core.api.printers.Printer> serverPrinters = printers.printers;
    final List<Printer> localPrinters = printerService.getDevices();
    ALog.d(PrintersProvider.class, "got local printers: %s", localPrinters);
    // The condition looks at the account's categories, not at vo, so each local printer is removed
    // only while neither RECEIPT nor ORDER is reported set.
    for (Printer vo : localPrinters) {
      // keep the local printers if a receipt or order printer is set
      if (!printerService.isSet(Category.RECEIPT) && !printerService.isSet(Category.ORDER)) {
        printerService.remove(vo);
      }
    }
    // Reread after removal so matching below only sees printers that were kept.
    final List<Printer> newPrinters = printerService.getDevices();
    Printer newVO = null;
    for (com.calvotro.core.api.printers.Printer printerMessage : serverPrinters) {
      try {
        newVO = toPrinter(printerMessage);
      } catch (UnknownTypeException e) {
        // Unable to support this type, ignore it
        ALog.i(PrintersProvider.class, "Unknown printer from server, ignoring %s", printerMessage);
        continue;
      }
      // Matching is by MAC; a kept local printer with the same MAC hands its uuid to the server
      // copy, so category rows that name that uuid stay attached.
      for (Printer v : newPrinters) {
        if (equals(v.mac, newVO.mac)) {
          // keep the same UUID, then save it
          newVO = new Printer.Builder().printer(newVO).uuid(v.uuid).build();
          // Unlike the new-printer path below, a failure here is not caught and ends the merge.
          printerService.set(newVO);
          ALog.d(PrintersProvider.class, "set printer: %s", newVO);
          // Setting newVO to null marks the entry as handled so it is not saved again as a new
          // printer.
          newVO = null;
          break;
        }
      }
      // Server printers with no MAC match are saved as new; a failure is logged and the loop moves
      // on to the next entry.
      if (newVO != null) {
        try {
          printerService.set(newVO);
        } catch (Exception e) {
          ALog.e(
              PrintersProvider.class, e, "failed to set printer: %s", newVO);
        }
        ALog.d(PrintersProvider.class, "set (new) printer: %s", newVO);
      }
    }
  }

  /**
   * Both query parameters must be non-empty; "?account_name=a&account_type=t" gives Account("a",
   * "t"), while a missing or empty one gives null.
   */
  public static Account getAccount(Uri uri) {
    String accountName = uri.getQueryParameter("account_name");
    String accountType = uri.getQueryParameter("account_type");
    if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountType)) {
      return null;
    }
    return new Account(accountName, accountType);
  }

  @Override
  public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
      throws OperationApplicationException {
    int operationSize = operations.size();
    if (operationSize == 0) {
      return new ContentProviderResult[0];
    }
    // The helper is chosen from the first operation's URI only; operations for other accounts use
    // their own databases outside this transaction.
    DatabaseHelper dbHelper = getDbHelper(operations.get(0).getUri());
    if (dbHelper == null) {
      // Without a helper the operations run unwrapped, each resolving its own account.
      return super.applyBatch(operations);
    }
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    // Transactions begun by insert, update and delete on this database nest inside this one, so
    // the batch commits only if every nested transaction was marked successful and no operation
    // threw.
    db.beginTransaction();
    try {
      ContentProviderResult[] results = super.applyBatch(operations);
      db.setTransactionSuccessful();
      return results;
    } finally {
      db.endTransaction();
    }
  }

}
