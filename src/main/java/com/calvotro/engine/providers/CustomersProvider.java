/*
 * Serves customer summaries and customer detail rows through content URIs, backed by a separate
 * SQLite file for each merchant. Each insert, bulk insert, query, update and delete resolves the
 * merchant from the URI's account_name and account_type or token query parameters. It then gets or
 * lazily creates a DatabaseHelper cached by merchant id in a static map, and dispatches on the URI
 * match code to the summary or data table. Writes run inside a transaction and then notify
 * observers. Reads check the base read permission and require every customer sub-permission
 * whenever the data table is involved. Static update methods let in-process code write JSON
 * customers into the same cached databases under the provider's own identity.
 */
package com.calvotro.engine.providers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.app.AppPermissions;
import com.calvotro.engine.app.CustomerPermissions;
import com.calvotro.engine.app.Permission;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v1.customer.CustomerContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomersProvider extends ContentProvider {
  /**
   * Match codes returned by sUriMatcher. The 1001 and 1002 codes belong to the "customer" paths,
   * which most operations answer with 0 or null instead of touching a table, though inserting on
   * an item path throws.
   */
  private static final int SUMMARY = 1;
  private static final int SUMMARY_ID = 2;
  private static final int DATA = 3;
  private static final int DATA_ID = 4;
  private static final int OLD_CUSTOMER = 1001;
  private static final int OLD_CUSTOMER_ID = 1002;

  public static final String CUSTOMERS_R = "permission_customer_read";
  public static final String CUSTOMERS_W = CUSTOMERS_R;


  /**
   * Whole-word, case-insensitive search for "data" in a query's selection and sort order. For
   * example "id IN (SELECT id FROM data)" matches, while "metadata" does not, because \b needs a
   * word boundary on both sides.
   */
  private static final Pattern DATA_TABLE = Pattern.compile("\\bdata\\b", Pattern.CASE_INSENSITIVE);

  /**
   * Filled with the merchant id, so merchant "M1" gets the file "M1_customers.db".
   */
  private static final String DATABASE_NAME_FORMAT = "%s_customers.db";
  /**
   * A change in this value makes the next open run onUpgrade or onDowngrade below.
   */
  private static final int DATABASE_VERSION = 3;

  private static UriMatcher sUriMatcher;
  private static HashMap<String, String> sSummaryProjectionMap;
  private static HashMap<String, String> sDataProjectionMap;

  /**
   * Shared by the instance and static lookups and guarded by locking the map itself. Entries are
   * added but never removed, so each merchant keeps one helper for the life of the process.
   */
  private static HashMap<String, DatabaseHelper> mDbHelperMap;

  /**
   * When account name and type are both non-empty they win and the token is ignored; only without
   * them is the token tried. If neither yields a merchant, the caller gets null and turns it into
   * an empty result.
   */
  synchronized private DatabaseHelper getDbHelper(Uri uri) {
    Account account = null;
    String token = uri.getQueryParameter("token");
    String accountName = uri.getQueryParameter("account_name");
    String accountType = uri.getQueryParameter("account_type");
    Merchant merchant = null;
    if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
      account = new Account(accountName, accountType);
      merchant = MerchantFactory.getByAccount(getContext(), account);
    } else if (!TextUtils.isEmpty(token)) {
      merchant = MerchantFactory.getByToken(getContext(), token);
    }

    if (merchant == null) {
      ALog.d(this, "Invalid merchant, account name=%s, type=%s, token=%s",
          accountName, accountType, token);
      return null;
    }

    String merchantId = merchant.getId();

    DatabaseHelper dbHelper = null;
    // The instance method locks this provider and the static lookup locks the class, so the map's
    // own monitor is the only lock both paths share.
    synchronized (mDbHelperMap) {
      dbHelper = mDbHelperMap.get(merchantId);
      if (dbHelper == null) {
        // Only the helper is built here; the database file is opened or created at the first
        // getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext(), String.format(Locale.US, DATABASE_NAME_FORMAT, merchantId));
        mDbHelperMap.put(merchantId, dbHelper);
      }
    }
    return dbHelper;
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
  }

  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    // The caller check runs before the merchant lookup, so it applies even when the URI names no
    // merchant.
    AccountAuthenticator.checkCallerClover(getContext());

    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return 0;
    }

    // The first open of a merchant's file runs DatabaseHelper.onCreate or onUpgrade inside this
    // call.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int count;
    switch (sUriMatcher.match(uri)) {
      case SUMMARY:
        db.beginTransaction();
        try {
          count = db.delete("summary", where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;

      case SUMMARY_ID: {
        long id = ContentUris.parseId(uri);
        db.beginTransaction();
        try {
          // The numeric path id is inlined and the caller's clause is wrapped in parentheses. For
          // data/7 with where "key=? OR key=?" the clause is "_id=7 AND (key=? OR key=?)", so the
          // OR cannot widen the match past row 7. whereArgs bind only to the caller's
          // placeholders.
          count = db.delete("summary", "_id=" + id +
              (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      }

      case DATA:
        db.beginTransaction();
        try {
          count = db.delete("data", where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;

      case DATA_ID: {
        long id = ContentUris.parseId(uri);
        db.beginTransaction();
        try {
          count = db.delete("data", "_id=" + id +
              (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      }

      case OLD_CUSTOMER:
        return 0;

      default:
        // unknown and old customer item URIs delete nothing
        count = 0;
        break;
    }

    // Observers of the request URI, including its query parameters, are told only when rows were
    // really removed.
    if (count > 0) {
      getContext().getContentResolver().notifyChange(uri, null);
    }

    return count;
  }

  @Override
  public String getType(Uri uri) {
    // The legacy customer paths report the data table's MIME types.
    switch (sUriMatcher.match(uri)) {
      case SUMMARY:
        return "vnd.android.cursor.dir/summary";

      case SUMMARY_ID:
        return "vnd.android.cursor.item/summary";

      case DATA:
        return "vnd.android.cursor.dir/data";

      case DATA_ID:
        return "vnd.android.cursor.item/data";

      case OLD_CUSTOMER:
        return "vnd.android.cursor.dir/data";

      case OLD_CUSTOMER_ID:
        return "vnd.android.cursor.item/data";

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  @Override
  public int bulkInsert(Uri uri, ContentValues[] initialValues) {
    // Like the other writes, a failed caller check happens before any database is opened.
    AccountAuthenticator.checkCallerClover(getContext());

    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return 0;
    }

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    switch (sUriMatcher.match(uri)) {
      case SUMMARY_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);

      case SUMMARY:
        // The whole array goes in one transaction. insertOrThrow makes any failing row abort the
        // loop, so endTransaction rolls back the rows already inserted and the exception reaches
        // the caller.
        db.beginTransaction();
        try {
          for (int i = 0; i < initialValues.length; i++) {
            db.insertOrThrow("summary", null, initialValues[i]);
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }

        Uri urix = CustomerContract.Summary.CONTENT_URI;
        // The notification goes to the contract's summary URI, not to the request URI, with sync
        // to network turned off.
        getContext().getContentResolver().notifyChange(urix, null, false);

        // Returns the number of values supplied, not the number of rows left. Three values where
        // two share an id leave two summary rows, because the id column replaces on conflict, yet
        // 3 is returned.
        return initialValues.length;

      case DATA_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);

      case DATA:
        db.beginTransaction();
        try {
          for (int i = 0; i < initialValues.length; i++) {
            db.insertOrThrow("data", null, initialValues[i]);
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }

        urix = CustomerContract.Data.CONTENT_URI;
        getContext().getContentResolver().notifyChange(urix, null, false);

        return initialValues.length;

      case OLD_CUSTOMER:
        return 0;

      case OLD_CUSTOMER_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
      default:
        throw new IllegalArgumentException("Unknown Uri " + uri);
    }
  }


  /**
   * @inheritDoc
   */
  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {
    AccountAuthenticator.checkCallerClover(getContext());
    // Remains 0 only for paths that break out of the switch without inserting.
    long rowId = 0;
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return null;
    }

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    switch (sUriMatcher.match(uri)) {
      case SUMMARY_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);

      case SUMMARY:
        db.beginTransaction();
        try {
          rowId = db.insertOrThrow("summary", null, initialValues);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        // insertOrThrow raises on failure, so a non-positive id here is not expected; if it
        // happens, control falls through to the SQLException at the end.
        if (rowId > 0) {
          // The returned URI is built from the contract URI and carries no account or token
          // parameters, so passing it back here resolves no merchant.
          Uri urix = ContentUris.withAppendedId(CustomerContract.Summary.CONTENT_URI, rowId);
          getContext().getContentResolver().notifyChange(urix, null, false);
          return urix;
        }

        break;

      case DATA_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);

      case DATA:
        db.beginTransaction();
        try {
          rowId = db.insertOrThrow("data", null, initialValues);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        if (rowId > 0) {
          Uri urix = ContentUris.withAppendedId(CustomerContract.Data.CONTENT_URI, rowId);
          getContext().getContentResolver().notifyChange(urix, null, false);
          return urix;
        }

        break;

      case OLD_CUSTOMER:
        return null;

      case OLD_CUSTOMER_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
      default:
        throw new IllegalArgumentException("Unknown Uri " + uri);
    }

    throw new SQLException("Failed to insert row into " + uri);
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * @inheritDoc
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {

    // The base read permission is checked before the merchant lookup, so unauthorised callers fail
    // even with a bad URI.
    AppPermissions.instance(getContext()).checkAllowed(Permission.CUSTOMERS_R);

    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return null;
    }

    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    // In strict mode the builder rejects projection columns that are missing from the projection
    // map and validates the selection on its own, which keeps the column lists below binding.
    qb.setStrict(true);
    // Summary rows need only the base permission, so their selection may not read the data table.
    if (DATA_TABLE.matcher(selection + " " + sortOrder).find()
        && !new CustomerPermissions(AppPermissions.instance(getContext())).hasAllSubPermissions()) {
      throw new SecurityException("Access denied, caller package does not have all read customer permissions");
    }
    // Stays -1 for collection URIs; "#" matches only digits, so item URIs normally parse to a
    // non-negative id.
    long id = -1;
    switch (sUriMatcher.match(uri)) {
      case SUMMARY:
        qb.setTables("summary");
        qb.setProjectionMap(sSummaryProjectionMap);
        break;

      case SUMMARY_ID:
        qb.setTables("summary");
        qb.setProjectionMap(sSummaryProjectionMap);
        id = ContentUris.parseId(uri);
        if (id >= 0) {
          qb.appendWhere("_id=" + id);
        }
        break;

      case DATA:
        // Data rows always need every sub-permission, whether or not the selection names the data
        // table.
        CustomerPermissions customerPermissions = new CustomerPermissions(AppPermissions.instance(getContext()));

        if (!customerPermissions.hasAllSubPermissions()) {
          throw new SecurityException("Access denied, caller package does not have all read customer permissions");
        }

        qb.setTables("data");
        qb.setProjectionMap(sDataProjectionMap);
        break;

      case DATA_ID:
        customerPermissions = new CustomerPermissions(AppPermissions.instance(getContext()));

        if (!customerPermissions.hasAllSubPermissions()) {
          throw new SecurityException("Access denied, caller package does not have all read customer permissions");
        }

        qb.setTables("data");
        qb.setProjectionMap(sDataProjectionMap);
        id = ContentUris.parseId(uri);
        if (id >= 0) {
          qb.appendWhere("_id=" + id);
        }
        break;

      case OLD_CUSTOMER:
        return null;

      case OLD_CUSTOMER_ID:
        return null;
      default:
        throw new IllegalArgumentException("Unknown Uri " + uri);
    }

    // A writable handle is used even for reads, so a first query for a merchant creates the
    // database file.
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    // The cursor watches the request URI, query parameters included, so it sees changes notified
    // on that URI.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  /**
   * @inheritDoc
   */
  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    // Mirrors delete, except that an unknown URI throws here instead of returning 0.
    AccountAuthenticator.checkCallerClover(getContext());

    int count;
    DatabaseHelper dbHelper = getDbHelper(uri);
    if (dbHelper == null) {
      return 0;
    }

    SQLiteDatabase db = dbHelper.getWritableDatabase();
    switch (sUriMatcher.match(uri)) {
      case SUMMARY:
        db.beginTransaction();
        try {
          count = db.update("summary", values, where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;

      case SUMMARY_ID: {
        long id = ContentUris.parseId(uri);
        db.beginTransaction();
        try {
          // Same id restriction as delete: summary/3 with where "last_name=?" updates only row 3,
          // and only if its last name matches.
          count = db.update("summary", values, "_id=" + id +
              (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      }

      case DATA:
        db.beginTransaction();
        try {
          count = db.update("data", values, where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;

      case DATA_ID: {
        long id = ContentUris.parseId(uri);
        db.beginTransaction();
        try {
          count = db.update("data", values, "_id=" + id +
              (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      }

      case OLD_CUSTOMER:
        return 0;

      case OLD_CUSTOMER_ID:
        return 0;

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    if (count > 0) {
      getContext().getContentResolver().notifyChange(uri, null, false);
    }
    return count;

  }

  @SuppressLint("NewApi")
  @Override
  public void shutdown() {
    // Closes every cached helper but leaves it in the static map, so later lookups return the same
    // helper objects.
    super.shutdown();
    ALog.d(this, "shutdown dbHelperMap count=%s", mDbHelperMap.size());
    for (Map.Entry<String, DatabaseHelper> entry : mDbHelperMap.entrySet()) {
      DatabaseHelper dbHelper = entry.getValue();
      if (dbHelper != null) {
        dbHelper.close();
      }
    }
  }

  /**
   * One helper per merchant database file; it owns the summary and data schema.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context, String name) {
      super(context, name, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // The id column replaces on conflict, so inserting an existing customer id deletes the old
      // row and adds a new one with a fresh _id. In the data table the (id, key) pair replaces on
      // conflict, so a customer has one value per key.
      String createSummary = "CREATE TABLE IF NOT EXISTS summary ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "id TEXT UNIQUE ON CONFLICT REPLACE,"
          + "last_name TEXT,"
          + "first_name TEXT"
          + ");";
      db.execSQL(createSummary);
      String createData = "CREATE TABLE IF NOT EXISTS data ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "id TEXT NOT NULL,"
          + "key TEXT,"
          + "value TEXT,"
          + "UNIQUE (id,key) ON CONFLICT REPLACE"
          + ");";
      db.execSQL(createData);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      ALog.w(this, "Upgrading database from version %d to %d, which will destroy all old data",
          oldVersion, newVersion);
      // Moving from version 1 or 2 to 3 rebuilds only the summary table. CREATE TABLE IF NOT
      // EXISTS keeps the data table and its rows. A SQLiteException is logged and swallowed, so
      // the open carries on.
      if (oldVersion < 3 && newVersion == 3) {
        try {
          db.execSQL("DROP TABLE IF EXISTS summary");
          onCreate(db);
        } catch (SQLiteException se) {
          ALog.w(this, se, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
        }
      } else {
        // Every other move, such as 3 to 4, drops both tables and recreates them empty.
        db.execSQL("DROP TABLE IF EXISTS data");
        db.execSQL("DROP TABLE IF EXISTS summary");
        onCreate(db);
      }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Reuses the upgrade path. A downgrade from 4 to 3 has oldVersion 4, so it takes the branch
      // that drops both tables.
      onUpgrade(db, oldVersion, newVersion);
    }
  }
  
  /////////////////////////////////////////////////////////////////////////////////////////
  ///                         STATIC METHODS BEGIN                                ///////
  /////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////

  static {
    // NO_MATCH makes URIs under another authority or path return -1, which the operations treat as
    // unknown. "#" accepts only a numeric last segment.
    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    sUriMatcher.addURI("com.calvotro.customers", "summary", SUMMARY);
    sUriMatcher.addURI("com.calvotro.customers", "summary/#", SUMMARY_ID);
    sUriMatcher.addURI("com.calvotro.customers", "data", DATA);
    sUriMatcher.addURI("com.calvotro.customers", "data/#", DATA_ID);

    sUriMatcher.addURI("com.calvotro.customers", "customer", OLD_CUSTOMER);
    sUriMatcher.addURI("com.calvotro.customers", "customer/#", OLD_CUSTOMER_ID);

    // Identity maps: together with strict mode they limit queries to these four columns per table.
    sSummaryProjectionMap = new HashMap<String, String>();
    sSummaryProjectionMap.put("_id", "_id");
    sSummaryProjectionMap.put("id", "id");
    sSummaryProjectionMap.put("last_name", "last_name");
    sSummaryProjectionMap.put("first_name", "first_name");

    sDataProjectionMap = new HashMap<String, String>();
    sDataProjectionMap.put("_id", "_id");
    sDataProjectionMap.put("id", "id");
    sDataProjectionMap.put("key", "key");
    sDataProjectionMap.put("value", "value");

    mDbHelperMap = new HashMap<String, DatabaseHelper>();
  }

  /**
   * Delegates to updateSummaries; the single-object overloads below wrap their customer in a
   * one-element list.
   */
  public static void updateSummaryTable(Context context, Merchant merchant, List<JSONObject> customers) {
    updateSummaries(context, merchant, customers);
  }

  public static void updateSummaryTable(Context context, Merchant merchant, JSONObject customer) {
    List<JSONObject> customers = new ArrayList<>();
    customers.add(customer);
    updateSummaries(context, merchant, customers);
  }

  public static void updateDataTable(Context context, Merchant merchant, List<JSONObject> customers) {
    updateData(context, merchant, customers);
  }

  public static void updateDataTable(Context context, Merchant merchant, JSONObject customer) {
    List<JSONObject> customers = new ArrayList<>();
    customers.add(customer);
    updateData(context, merchant, customers);
  }

  private static void updateSummaries(Context context, Merchant merchant, List<JSONObject> customers) {

    // this method inserts or updates the summaries from these customers into the summary table.
    long pid = Binder.clearCallingIdentity();
    DatabaseHelper dbHelper = getDbHelper(context, merchant.getId());
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables("data");
    qb.setProjectionMap(sSummaryProjectionMap);

    SQLiteDatabase db = dbHelper.getWritableDatabase();

    // A null or empty list writes nothing and sends no notification.
    if (customers != null && customers.size() > 0) {

      ContentValues values = new ContentValues();
      db.beginTransaction();
      try {
        for (JSONObject customer : customers) {
          // getString throws JSONException when a customer has no "id". The batch then ends
          // without setTransactionSuccessful, so every summary from this call is rolled back, and
          // the notification is still sent.
          String customerId = customer.getString("id");
          // Missing names fall back to null, which is stored as SQL NULL.
          String customerFirstName = customer.optString("firstName", null);
          String customerLastName = customer.optString("lastName", null);
          // One ContentValues is reused; clearing it stops keys from the previous customer
          // carrying over.
          values.clear();
          values.put("id", customerId);
          values.put("last_name", customerLastName);
          values.put("first_name", customerFirstName);
          // insert reports failure with -1 rather than throwing. An existing customer id replaces
          // its summary row.
          db.insert("summary", null, values);
        }
        db.setTransactionSuccessful();
      } catch (JSONException e) {
        ALog.w(CustomersProvider.class, e, "Summary update failed, batch rolled back");
      } finally {
        db.endTransaction();
      }

      ALog.d(CustomersProvider.class, "/customers notify %s", CustomerContract.Summary.CONTENT_URI);
      context.getContentResolver().notifyChange(CustomerContract.Summary.CONTENT_URI, null, false);
    }
    Binder.restoreCallingIdentity(pid);
  }

  private static void updateData(Context context, Merchant merchant, List<JSONObject> customers) {

    // this method inserts or updates the details from these customers into the data table.
    long pid = Binder.clearCallingIdentity();

    DatabaseHelper dbHelper = getDbHelper(context, merchant.getId());
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables("data");
    qb.setProjectionMap(sDataProjectionMap);

    SQLiteDatabase db = dbHelper.getWritableDatabase();

    // Only null is skipped here: an empty list still runs an empty transaction and sends the data
    // notification.
    if (customers != null) {
      ContentValues values = new ContentValues();

      db.beginTransaction();
      try {
        for (JSONObject customer : customers) {
          String customerId = customer.getString("id");
          values.clear();
          values.put("id", customerId);
          // The fixed key "json" together with the (id, key) uniqueness keeps one row per
          // customer. A later write for the same id replaces the stored JSON text.
          values.put("key", "json");
          values.put("value", customer.toString());
          db.insert("data", null, values);
        }
        db.setTransactionSuccessful();
      } catch (JSONException e) {
        ALog.v(CustomersProvider.class, "Exception");
      } finally {
        db.endTransaction();
      }

      ALog.d(CustomersProvider.class, "/customers notify %s", CustomerContract.Data.CONTENT_URI);
      context.getContentResolver().notifyChange(CustomerContract.Data.CONTENT_URI, null, false);
    }
    Binder.restoreCallingIdentity(pid);
  }

  /**
   * Resolves the merchant from the URI the same way as the instance lookup, with account
   * parameters before the token, and returns null when none is found.
   */
  private static DatabaseHelper getDbHelper(Context context, Uri uri) {
    Account account = null;
    String token = uri.getQueryParameter("token");
    String accountName = uri.getQueryParameter("account_name");
    String accountType = uri.getQueryParameter("account_type");
    Merchant merchant = null;
    if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
      account = new Account(accountName, accountType);
      merchant = MerchantFactory.getByAccount(context, account);
    } else if (!TextUtils.isEmpty(token)) {
      merchant = MerchantFactory.getByToken(context, token);
    }

    if (merchant == null) {
      ALog.d(CustomersProvider.class, "Invalid merchant, account name=%s, type=%s, token=%s",
          accountName, accountType, token);
      return null;
    }

    return getDbHelper(context, merchant.getId());
  }

  /**
   * An empty merchant id gives null. The application context is passed to the helper, so a cached
   * helper does not keep the caller's context.
   */
  synchronized private static DatabaseHelper getDbHelper(Context context, String merchantId) {
    if (TextUtils.isEmpty(merchantId)) {
      ALog.d(CustomersProvider.class, "Invalid merchant %s", merchantId);
      return null;
    }

    DatabaseHelper dbHelper = null;
    synchronized (mDbHelperMap) {
      dbHelper = mDbHelperMap.get(merchantId);
      if (dbHelper == null) {
        dbHelper = new DatabaseHelper(context.getApplicationContext(), String.format(Locale.US, DATABASE_NAME_FORMAT, merchantId));
        mDbHelperMap.put(merchantId, dbHelper);
      }
    }
    return dbHelper;
  }

  /**
   * Unlike the database lookup, a non-empty token wins here over the account parameters.
   */
  public Account getAccount(Uri merchUri) {
    String token = merchUri.getQueryParameter("token");
    if (!TextUtils.isEmpty(token)) {
      Merchant merch = MerchantFactory.getByToken(getContext(), token);
      return merch.getAccount();
    } else {
      String accountName = merchUri.getQueryParameter("account_name");
      String accountType = merchUri.getQueryParameter("account_type");
      // Both account parameters are required when there is no token; either one missing throws
      // IllegalArgumentException.
      if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountType)) {
        throw new IllegalArgumentException(String.format(Locale.US, "must provide '%s' and '%s' query params",
            "account_name", "account_type"));
      }

      AccountManager mgr = AccountManager.get(getContext());
      // Only accounts of the given type are fetched, then the name must match exactly. For type
      // "t" and name "a" among accounts "b" and "a", the second is returned; with no match an
      // IllegalArgumentException is thrown.
      Account[] accounts = mgr.getAccountsByType(accountType);
      for (Account a : accounts) {
        if (a.name.equals(accountName)) {
          return a;
        }
      }

      throw new IllegalArgumentException(String.format(Locale.US, "unknown account: name=%s, type=%s", accountName, accountType));
    }
  }


}
