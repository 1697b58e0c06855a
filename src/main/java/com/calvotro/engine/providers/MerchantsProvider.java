/*
 * Stores each merchant's employees, properties, local properties, service charges, additional
 * charges, login cards and fingerprints in a separate SQLite database, and exposes them through
 * ContentProvider URIs and static sync helpers. Every request first resolves a merchant id, from
 * the URI's account or token query parameters or else the settings merchant_id, then takes a
 * DatabaseHelper from a static map keyed by that id. The UriMatcher code picks the table and
 * whether a numeric row id narrows the operation. Writes run inside transactions and are followed
 * by notifyChange so that cursors holding a notification URI can refresh. call() keeps a
 * transaction-number counter in the local properties table and can return a single local property.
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
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.message.Employee;
import com.calvotro.common.message.EmployeeCard;
import com.calvotro.common.message.EmployeesResponse;
import com.calvotro.core.api.servicecharge.ServiceCharge;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.app.AppPermissions;
import com.calvotro.engine.app.Permission;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.BundleTransform;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.util.CloverAuth;
import com.calvotro.sdk.v3.payments.AdditionalCharge;
import com.calvotro.settings.CloverSettings;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MerchantsProvider extends ContentProvider {

  public static final String         MERCHANT_R              = "permission_merchant_read";
  
  /**
   * The merchant id is substituted into this pattern, so id "M1" gives the file "M1_merchant.db",
   * one database per merchant.
   */
  private static final String DATABASE_NAME_FORMAT = "%s_merchant.db";
  /**
   * A fresh database is built at this version by onCreate. An existing one is brought up to it by
   * the oldVersion branches in onUpgrade, so raising this number needs a matching branch there.
   */
  private static final int DATABASE_VERSION = 12;

  /**
   * Both id and name are UNIQUE ON CONFLICT REPLACE. An insert whose id or whose name matches an
   * existing row deletes that row first, so insertOrThrow acts as an upsert and the replaced row
   * gets a new _id.
   */
  private static final String SERVICE_CHARGE_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS service_charge ("
      + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
      + "id TEXT UNIQUE ON CONFLICT REPLACE,"
      + "name TEXT UNIQUE ON CONFLICT REPLACE,"
      + "percentage LONG DEFAULT NULL,"
      + "percentageDecimal LONG DEFAULT NULL,"
      + "amount LONG DEFAULT NULL,"
      + "enabled INTEGER NOT NULL DEFAULT 1)";

  /**
   * The id and type columns both replace on conflict, so the table holds at most one row per type.
   * Inserting a second charge with an existing type removes the earlier row.
   */
  private static final String ADDITIONAL_CHARGES_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS additional_charges ("
          + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
          + "id TEXT UNIQUE ON CONFLICT REPLACE,"
          + "type TEXT UNIQUE ON CONFLICT REPLACE,"
          + "amount LONG DEFAULT NULL,"
          + "percentageDecimal LONG DEFAULT NULL,"
          + "isCashbackOnly BOOLEAN NOT NULL DEFAULT 0,"
          + "enabled INTEGER NOT NULL DEFAULT 1)";

  /**
   * uuid and card_number are UNIQUE with no conflict clause. Inserting a duplicate fails with a
   * constraint error instead of replacing, and insertOrThrow surfaces that as an exception.
   */
  private static final String EMPLOYEE_LOGIN_CARD_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS employee_login_card ("
      + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
      + "assigned_to_employee_id TEXT NOT NULL,"
      + "uuid TEXT UNIQUE NOT NULL,"
      + "card_number TEXT UNIQUE NOT NULL,"
      + "updated_by_employee_id TEXT NOT NULL,"
      + "created_time INTEGER,"
      + "modified_time INTEGER )";

  /**
   * No column here is unique, so one employee_id can own several fingerprint rows. Deleting by
   * employee_id removes all of them.
   */
  private static final String EMPLOYEE_FINGERPRINT_TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS employee_fingerprint ("
      + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
      + "employee_id TEXT NOT NULL,"
      + "employee_fingerprint_id INTEGER)";

  /**
   * Holds a single placeholder. loadProperties repeats it once per requested key and binds the
   * keys as the selection arguments in order.
   */
  private static final String NAME_WHERE_CLAUSE = "name =? ";

  /**
   * The database file is opened lazily on the first getWritableDatabase or getReadableDatabase
   * call. At that point the framework runs onCreate for a new file, or onUpgrade when the stored
   * version is below DATABASE_VERSION.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {
    
    DatabaseHelper(Context context, String databaseName) {
      super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // The id column replaces on conflict, so inserting an employee whose id already exists
      // overwrites that row. syncEmployees writes a hashed value to pin and the raw value to
      // unhashed_pin.
      db.execSQL("CREATE TABLE IF NOT EXISTS employees ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "id TEXT UNIQUE ON CONFLICT REPLACE,"
        + "pin TEXT,"
        + "unhashed_pin TEXT,"
        + "role TEXT NOT NULL,"
        + "role_id TEXT,"
        + "modified TIMESTAMP NULL,"
        + "name TEXT NOT NULL,"
        + "email TEXT DEFAULT NULL,"
        + "nickname TEXT DEFAULT NULL,"
        + "active INTEGER default 0, "
        + "is_owner INTEGER default 0)");

      // The name column replaces on conflict, which is how the sync helpers overwrite a property
      // by inserting it again. value holds JSON text and type holds the Java class name that
      // loadProperties uses to decode it.
      db.execSQL("CREATE TABLE IF NOT EXISTS properties ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "name TEXT UNIQUE ON CONFLICT REPLACE,"
        + "value TEXT NOT NULL,"
        + "type TEXT NOT NULL)");

      // Has the same schema as properties, so the same projection map and the same load and sync
      // code serve both tables.
      db.execSQL("CREATE TABLE IF NOT EXISTS localproperties ("
        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "name TEXT UNIQUE ON CONFLICT REPLACE,"
        + "value TEXT NOT NULL,"
        + "type TEXT NOT NULL)");

      // These tables use the shared constants so that onUpgrade creates exactly the same schema as
      // a fresh install.
      db.execSQL(EMPLOYEE_LOGIN_CARD_TABLE_CREATE_SQL);
      db.execSQL(EMPLOYEE_FINGERPRINT_TABLE_CREATE_SQL);

      // The index statements lack IF NOT EXISTS. They run only here, on a brand-new database, and
      // are never repeated by onUpgrade.
      db.execSQL("CREATE INDEX employees_idx on employees (id)");
      db.execSQL("CREATE INDEX employees_pin_idx on employees (pin)");

      db.execSQL(SERVICE_CHARGE_TABLE_CREATE_SQL);
      db.execSQL(ADDITIONAL_CHARGES_TABLE_CREATE_SQL);
    }

    /**
     * Each branch applies when the stored version is below that step, and the branches run in
     * ascending order. An upgrade from version 7, for example, runs the steps for 8, 9, 10, 11 and
     * 12. A failing ALTER TABLE, such as one that adds a column that already exists, is logged and
     * skipped so the remaining steps still run. CREATE TABLE steps rely on IF NOT EXISTS instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      ALog.w(this, "Upgrading database from version %s to %s, which will destroy all old data", oldVersion, newVersion);
      // IF NOT EXISTS makes this step harmless even when the table is already present.
      if(oldVersion < 2) {
        db.execSQL(SERVICE_CHARGE_TABLE_CREATE_SQL);
      }
      if (oldVersion < 3) {
        try {
          db.execSQL("ALTER TABLE employees ADD unhashed_pin TEXT");
          db.execSQL("ALTER TABLE employees ADD is_owner INTEGER default 0");
        } catch (SQLiteException e) {
          ALog.w(this, e, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
        }
      }
      // Wrapped like the version 3 step, so a failure adding role_id does not stop the later
      // steps.
      if(oldVersion < 8) {
        try {
          db.execSQL("ALTER TABLE employees ADD role_id TEXT");
        } catch (SQLiteException e) {
          ALog.w(this, e, "Upgrades failed adding column role_id from %s to %s, continuing...", oldVersion, newVersion);
        }
      }
      if (oldVersion < 9) {
        try {
          db.execSQL("ALTER TABLE service_charge ADD percentageDecimal LONG DEFAULT NULL");
        } catch (SQLiteException e) {
          ALog.w(this, e, "Upgrades failed adding column percentage_decimal from %s to %s, continuing...", oldVersion, newVersion);
        }
      }
      // The login card, fingerprint and additional charge tables were added at versions 10, 11 and
      // 12. Their create statements tolerate an existing table.
      if (oldVersion < 10) {
        db.execSQL(EMPLOYEE_LOGIN_CARD_TABLE_CREATE_SQL);
      }
      if (oldVersion < 11) {
        db.execSQL(EMPLOYEE_FINGERPRINT_TABLE_CREATE_SQL);
      }
      if (oldVersion < 12) {
        db.execSQL(ADDITIONAL_CHARGES_TABLE_CREATE_SQL);
      }
    }

    /**
     * Overriding without calling super stops SQLiteOpenHelper's default downgrade behaviour, which
     * throws. The schema is left untouched and only an error is logged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // NOTE: downgrades shouldn't ever happen, but just in case, we want to prevent the crash
      ALog.e(this, new RuntimeException().fillInStackTrace(), "Downgrade not supported (from %d to %d), but pretending it is to avoid crash here, this shouldn't really happen", oldVersion, newVersion);
    }
  }

  /**
   * Maps paths under the authority to integer codes. A "#" segment matches only digits and a "*"
   * segment matches any single segment. The codes are not in path order, so the constants below
   * must be kept equal to these numbers by hand.
   */
  private static final UriMatcher    sUriMatcher           = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    UriMatcher u = sUriMatcher;
    String auth = "com.calvotro.merchants";
    // @formatter:off
    u.addURI(auth, "accounts",              1);
    u.addURI(auth, "accounts/active",       2);
    u.addURI(auth, "properties",            3);
    u.addURI(auth, "properties/#",          4);
    u.addURI(auth, "localproperties", 7);
    u.addURI(auth, "localproperties/#", 8);
    u.addURI(auth, "employees", 5);
    u.addURI(auth, "employees/#", 6);
    u.addURI(auth, "service_charge", 9);
    u.addURI(auth, "service_charge/#", 10);
    u.addURI(auth, "additional_charges", 15);
    u.addURI(auth, "additional_charges/#", 16);
    u.addURI(auth, "employee_login_card", 11);
    u.addURI(auth, "employee_login_card/#", 12);
    // The last path segment is taken as a card number. For example employee_for_login_card/12345
    // makes query join employees to login cards where card_number is "12345".
    u.addURI(auth, "employee_for_login_card/*", 13);
    u.addURI(auth, "employee_fingerprint", 14);
    // @formatter:on
  }

  /**
   * These must stay equal to the codes registered in the static block above. A mismatch would send
   * a URI to the wrong table branch in delete, insert, query and update.
   */
  private static final int ACCOUNT = 1;
  private static final int ACCOUNT_ACTIVE = 2;
  private static final int PROPERTY = 3;
  private static final int PROPERTY_ID = 4;
  private static final int LOCALPROPERTY = 7;
  private static final int LOCALPROPERTY_ID = 8;
  private static final int EMPLOYEE = 5;
  private static final int EMPLOYEE_ID = 6;
  private static final int SERVICE_CHARGE = 9;
  private static final int SERVICE_CHARGE_ID = 10;
  private static final int ADDITIONAL_CHARGE = 15;
  private static final int ADDITIONAL_CHARGE_ID = 16;
  private static final int EMPLOYEE_LOGIN_CARD = 11;
  private static final int EMPLOYEE_LOGIN_CARD_ID = 12;
  private static final int EMPLOYEE_WITH_LOGIN_CARD = 13;
  private static final int EMPLOYEE_FINGERPRINT = 14;

  /**
   * The column order matches the Object arrays that query builds for the account URIs: a constant
   * 0 for _id, then merchant id, account name, name and an active flag.
   */
  private static final String[] sAccountsColumns = {
    "_id",
    "id",
    "account_name",
    "name",
    "active"
  };
  
  private static final HashMap<String, String> sAccountsProjectionMap = new HashMap<String, String>();
  static {
    HashMap<String, String> p = sAccountsProjectionMap;
    p.put("_id", "_id");
    p.put("id", "id");
    p.put("name", "name");
    p.put("active", "active");
  }
  /**
   * Shared by the properties and localproperties tables, which have identical columns. With a
   * projection map set, SQLiteQueryBuilder maps each requested column through it, so columns
   * missing from the map are not passed through as given.
   */
  private static final HashMap<String, String> sPropertiesProjectionMap = new HashMap<String, String>();
  static {
    HashMap<String, String> p = sPropertiesProjectionMap;
    p.put("_id", "_id");
    p.put("name", "name");
    p.put("value", "value");
    p.put("type", "type");
  }

  private static final HashMap<String, String> sEmployeesProjectionMap = new HashMap<String, String>();
  static {
    HashMap<String, String> p = sEmployeesProjectionMap;
    p.put("_id", "_id");
    p.put("id", "id");
    p.put("pin", "pin");
    p.put("unhashed_pin", "unhashed_pin");
    p.put("role_id", "role_id");
    p.put("role", "role");
    p.put("modified", "modified");
    p.put("name", "name");
    p.put("email", "email");
    p.put("nickname", "nickname");
    p.put("active", "active");
    p.put("is_owner", "is_owner");
  }

  /**
   * Copies the full employee map and overrides only unhashed_pin with a NULL expression.
   * Restricted callers still see a column named unhashed_pin, but it is always null.
   */
  private static final HashMap<String, String> sRestrictedEmployeesProjectionMap = new HashMap<String, String>(sEmployeesProjectionMap);
  static {
    sRestrictedEmployeesProjectionMap.put("unhashed_pin", "NULL AS unhashed_pin");
  }

  private static final HashMap<String, String> sServiceChargeProjectionMap = new HashMap<String, String>();
  static {
    HashMap<String, String> p = sServiceChargeProjectionMap;
    p.put("_id", "_id");
    p.put("id", "id");
    p.put("name", "name");
    p.put("percentage", "percentage");
    p.put("percentageDecimal", "percentageDecimal");
    p.put("amount", "amount");
    p.put("enabled", "enabled");
  }

  private static final HashMap<String, String> sAdditionalChargeProjectionMap = new HashMap<>();
  static {
    HashMap<String, String> p = sAdditionalChargeProjectionMap;
    p.put("_id", "_id");
    p.put("id", "id");
    p.put("type", "type");
    p.put("amount", "amount");
    p.put("percentageDecimal", "percentageDecimal");
    p.put("isCashbackOnly", "isCashbackOnly");
    p.put("enabled", "enabled");
  }

  private static final HashMap<String, String> sEmployeeLoginCardProjectionMap = new HashMap<String, String>();
  static {
    HashMap<String, String> p = sEmployeeLoginCardProjectionMap;
    p.put("_id", "_id");
    p.put("uuid", "uuid");
    p.put("card_number", "card_number");
    p.put("assigned_to_employee_id", "assigned_to_employee_id");
    p.put("updated_by_employee_id", "updated_by_employee_id");
    p.put("created_time", "created_time");
    p.put("modified_time", "modified_time");
  }

  private static final HashMap<String, String> sEmployeeFingerprintProjectionMap = new HashMap<String, String>();
  static {
    HashMap<String, String> p = sEmployeeFingerprintProjectionMap;
    p.put("_id", "_id");
    p.put("employee_id", "employee_id");
    p.put("employee_fingerprint_id", "employee_fingerprint_id");
  }

  /**
   * Static, so every provider instance shares one helper per merchant id. shutdown closes and
   * removes all entries, and later requests create fresh helpers.
   */
  private static final HashMap<String, DatabaseHelper> sDbHelperMap = new HashMap<String, DatabaseHelper>();
  /**
   * Resolves the target merchant from the URI's query parameters.
   */
  private static synchronized DatabaseHelper getDbHelper(Context context, Uri uri) {
    String token = uri.getQueryParameter("token");

    String accountName = uri.getQueryParameter("account_name");
    String accountType = uri.getQueryParameter("account_type");
    Merchant merchant = null;
    // Both account_name and account_type must be non-empty to use the account path. Otherwise a
    // non-empty token is tried. With only "?token=T", the merchant comes from getByToken.
    if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
      merchant = MerchantFactory.getByAccount(context, new Account(accountName, accountType));
    } else if (!TextUtils.isEmpty(token)) {
      merchant = MerchantFactory.getByToken(context, token);
    }

    // When neither parameter set resolves a merchant, including when a lookup returns null, the
    // merchant_id from settings is used. If that is also empty the method returns null, and the
    // calling ContentProvider methods then return 0 or null without touching any database.
    String id = merchant != null ? merchant.getId() : CloverSettings.Merchant.getString(context.getContentResolver(), "merchant_id");
    if (TextUtils.isEmpty(id)) {
      ALog.e(MerchantsProvider.class, "Invalid merchant, account name=%s, type=%s, token=%s", accountName, accountType, token);
      return null;
    }

    return getDbHelper(context, id);
  }

  /**
   * Returns the cached helper for merchantId or creates one for the file "<id>_merchant.db".
   * Creating a helper does not open the file. An empty id yields null.
   */
  private static synchronized DatabaseHelper getDbHelper(Context context, String merchantId) {
    if (TextUtils.isEmpty(merchantId)) {
      return null;
    }

    // shutdown takes this same map lock, so clearing the map cannot interleave with a lookup or
    // insertion here.
    synchronized(sDbHelperMap) {
      DatabaseHelper dbHelper = sDbHelperMap.get(merchantId);
      if (dbHelper == null) {
        dbHelper = new DatabaseHelper(context, String.format(Locale.US, DATABASE_NAME_FORMAT, merchantId));
        sDbHelperMap.put(merchantId, dbHelper);
      }
      return dbHelper;
    }
  }

  /**
   * Nothing to set up. Databases are resolved per request through getDbHelper.
   */
  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * Runs the AccountAuthenticator caller check before anything else, then resolves the merchant
   * database. If no merchant resolves, it returns 0 without deleting.
   */
  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    AccountAuthenticator.checkCallerClover(getContext());
    DatabaseHelper dbHelper = getDbHelper(getContext(), uri);
    if (dbHelper == null) {
      return 0;
    }
    int count = 0;
    long id = 0;
    String finalWhere = "";
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    switch (sUriMatcher.match(uri)) {
      case PROPERTY:
        db.beginTransaction();
        try {
          count = db.delete("properties", where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case PROPERTY_ID:
        id = ContentUris.parseId(uri);
        // The row id is inlined and the caller's clause is wrapped after it. A URI ending in
        // /properties/5 with where "type=?" becomes "_id=5 AND (type=?)", so whereArgs bind only
        // the caller's own placeholders.
        finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        db.beginTransaction();
        try {
          count = db.delete("properties", finalWhere, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case LOCALPROPERTY:
        db.beginTransaction();
        try {
          count = db.delete("localproperties", where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case LOCALPROPERTY_ID:
        id = ContentUris.parseId(uri);
        finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        db.beginTransaction();
        try {
          count = db.delete("localproperties", finalWhere, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case EMPLOYEE:
        db.beginTransaction();
        try {
          count = db.delete("employees", where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case EMPLOYEE_ID:
        id = ContentUris.parseId(uri);
        finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        db.beginTransaction();
        try {
          count = db.delete("employees", finalWhere, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case SERVICE_CHARGE:
        db.beginTransaction();
        try {
          count = db.delete("service_charge", where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case SERVICE_CHARGE_ID:
        id = ContentUris.parseId(uri);
        finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        db.beginTransaction();
        try {
          count = db.delete("service_charge", finalWhere, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case ADDITIONAL_CHARGE:
        db.beginTransaction();
        try {
          count = db.delete("additional_charges", where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case ADDITIONAL_CHARGE_ID:
        id = ContentUris.parseId(uri);
        finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        db.beginTransaction();
        try {
          count = db.delete("additional_charges", finalWhere, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case EMPLOYEE_LOGIN_CARD:
        db.beginTransaction();
        try {
          count = db.delete("employee_login_card", where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case EMPLOYEE_LOGIN_CARD_ID:
        id = ContentUris.parseId(uri);
        finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        db.beginTransaction();
        try {
          count = db.delete("employee_login_card", finalWhere, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case EMPLOYEE_FINGERPRINT:
        db.beginTransaction();
        try {
          count = db.delete("employee_fingerprint", where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      // Unmatched URIs, including employee_for_login_card, are logged here instead of rejected.
      // The method then returns 0 with no notification, whereas update and insert throw for
      // unknown URIs.
      default:
        ALog.e(this, "Unknown URI: " + uri);
        break;
    }

    // Observers of the request URI are notified only when at least one row was removed.
    if (count > 0) {
      getContext().getContentResolver().notifyChange(uri, null, false);
    }
    return count;
  }

  /**
   * Returns a directory type for collection paths and an item type for id paths. Account URIs are
   * answered too, but employee_for_login_card has no case and falls to the exception.
   */
  @Override
  public String getType(Uri uri) {
    switch (sUriMatcher.match(uri)) {
      case ACCOUNT:
        return "vnd.android.cursor.dir/accounts";

      case ACCOUNT_ACTIVE:
        return "vnd.android.cursor.item/account";

      case EMPLOYEE:
        return "vnd.android.cursor.dir/employees";

      case EMPLOYEE_ID:
        return "vnd.android.cursor.item/employee";

      case PROPERTY:
        return "vnd.android.cursor.dir/properties";

      case PROPERTY_ID:
        return "vnd.android.cursor.item/property";

      case LOCALPROPERTY:
        return "vnd.android.cursor.dir/localproperties";

      case LOCALPROPERTY_ID:
        return "vnd.android.cursor.item/localproperty";

      case SERVICE_CHARGE:
        return "vnd.android.cursor.dir/servicecharges";

      case SERVICE_CHARGE_ID:
        return "vnd.android.cursor.item/servicecharge";

      case ADDITIONAL_CHARGE:
        return "vnd.android.cursor.dir/additionalcharges";

      case ADDITIONAL_CHARGE_ID:
        return "vnd.android.cursor.item/additionalcharge";

      case EMPLOYEE_LOGIN_CARD:
        return "vnd.android.cursor.dir/logincards";

      case EMPLOYEE_LOGIN_CARD_ID:
        return "vnd.android.cursor.item/logincard";

      case EMPLOYEE_FINGERPRINT:
        return "vnd.android.cursor.item/fingerprints";

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  /**
   * Each batch runs in one transaction. If any insertOrThrow fails, the exception propagates,
   * endTransaction rolls back every row in the batch, and no notification is sent. Id URIs and the
   * login card and fingerprint paths throw IllegalArgumentException.
   */
  @Override
  public int bulkInsert(Uri uri, ContentValues[] values) {
    AccountAuthenticator.checkCallerClover(getContext());
    DatabaseHelper dbHelper = getDbHelper(getContext(), uri);
    if (dbHelper == null) {
      return 0;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int typeCode = sUriMatcher.match(uri);
    switch (typeCode) {
      case PROPERTY_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
      case PROPERTY: {
        ContentValues currentValues = null;
        db.beginTransaction();
        try {
          // Null entries are skipped for the two property tables, but the returned count is still
          // values.length, so nulls are counted.
          for (int i = 0; i < values.length; i++) {
            currentValues = values[i];
            if (currentValues != null) {
              db.insertOrThrow("properties", null, currentValues);
            }
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        // notify listeners
        getContext().getContentResolver().notifyChange(MerchantsContract.Properties.CONTENT_URI, null, false);
        // The notification goes to the contract's collection URI, not the request URI, because a
        // batch has no single row to point at.
        return values.length;
      }
      case LOCALPROPERTY_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
      case LOCALPROPERTY: {
        ContentValues currentValues = null;
        db.beginTransaction();
        try {
          for (int i = 0; i < values.length; i++) {
            currentValues = values[i];
            if (currentValues != null) {
              db.insertOrThrow("localproperties", null, currentValues);
            }
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        // notify listeners
        getContext().getContentResolver().notifyChange(MerchantsContract.LocalProperties.CONTENT_URI, null, false);
        return values.length;
      }
      case EMPLOYEE_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
      case EMPLOYEE: {
        ContentValues currentValues = null;
        db.beginTransaction();
        try {
          for (int i = 0; i < values.length; i++) {
            currentValues = values[i];
            db.insertOrThrow("employees", null, currentValues);
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        // notify listeners
        getContext().getContentResolver().notifyChange(MerchantsContract.Employees.CONTENT_URI, null, false);
        return values.length;
      }
      case SERVICE_CHARGE_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
      case SERVICE_CHARGE: {
        ContentValues currentValues = null;
        db.beginTransaction();
        try {
          for (int i = 0; i < values.length; i++) {
            currentValues = values[i];
            db.insertOrThrow("service_charge", null, currentValues);
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        // notify listeners
        getContext().getContentResolver().notifyChange(MerchantsContract.ServiceCharge.CONTENT_URI, null, false);
        return values.length;
      }
      case ADDITIONAL_CHARGE_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
      case ADDITIONAL_CHARGE: {
        ContentValues currentValues = null;
        db.beginTransaction();
        try {
          for (int i = 0; i < values.length; i++) {
            currentValues = values[i];
            db.insertOrThrow("additional_charges", null, currentValues);
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        // notify listeners
        getContext().getContentResolver().notifyChange(MerchantsContract.AdditionalCharge.CONTENT_URI, null, false);
        return values.length;
      }
      default:
        throw new IllegalArgumentException("Unknown Uri " + uri);
    }
  }

  /**
   * Inserts one row and returns the contract content URI with the new row id appended, for example
   * .../employees/42. Id URIs are rejected. Any case that breaks out without a positive row id
   * ends in the SQLException at the bottom.
   */
  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {
    AccountAuthenticator.checkCallerClover(getContext());
    DatabaseHelper dbHelper = getDbHelper(getContext(), uri);
    if (dbHelper == null) {
      return null;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    switch (sUriMatcher.match(uri)) {
      case PROPERTY_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
      case PROPERTY: {
        db.beginTransaction();
        long rowId = 0;
        try {
          rowId = db.insertOrThrow("properties", null, initialValues);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        // insertOrThrow throws instead of returning -1, so for the tables without a catch block a
        // failed insert propagates from inside the transaction and is rolled back.
        if (rowId > 0) {
          Uri u = ContentUris.withAppendedId(MerchantsContract.Properties.CONTENT_URI, rowId);
          // notify listeners
          getContext().getContentResolver().notifyChange(u, null, false);
          return u;
        }
        break;
      }
      case LOCALPROPERTY_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
      case LOCALPROPERTY: {
        db.beginTransaction();
        long rowId = 0;
        try {
          rowId = db.insertOrThrow("localproperties", null, initialValues);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        if (rowId > 0) {
          Uri u = ContentUris.withAppendedId(MerchantsContract.LocalProperties.CONTENT_URI, rowId);
          // notify listeners
          getContext().getContentResolver().notifyChange(u, null, false);
          return u;
        }
        break;
      }
      case EMPLOYEE_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
      case EMPLOYEE: {
        db.beginTransaction();
        long rowId = 0;
        try {
          rowId = db.insertOrThrow("employees", null, initialValues);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        if (rowId > 0) {
          Uri u = ContentUris.withAppendedId(MerchantsContract.Employees.CONTENT_URI, rowId);
          // notify listeners
          getContext().getContentResolver().notifyChange(u, null, false);
          return u;
        }
        break;
      }
      case SERVICE_CHARGE_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
      case SERVICE_CHARGE: {
        db.beginTransaction();
        long rowId = 0;
        try {
          rowId = db.insertOrThrow("service_charge", null, initialValues);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        if (rowId > 0) {
          Uri u = ContentUris.withAppendedId(MerchantsContract.ServiceCharge.CONTENT_URI, rowId);
          // notify listeners
          getContext().getContentResolver().notifyChange(u, null, false);
          return u;
        }
        break;
      }
      case ADDITIONAL_CHARGE_ID:
        throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
      case ADDITIONAL_CHARGE: {
        db.beginTransaction();
        long rowId = 0;
        try {
          rowId = db.insertOrThrow("additional_charges", null, initialValues);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        if (rowId > 0) {
          Uri u = ContentUris.withAppendedId(MerchantsContract.AdditionalCharge.CONTENT_URI, rowId);
          getContext().getContentResolver().notifyChange(u, null, false);
          return u;
        }
        break;
      }
      // For login cards and fingerprints the insert error is caught and logged instead.
      // setTransactionSuccessful is skipped, so the row is rolled back, rowId stays 0 and control
      // reaches the SQLException below.
      case EMPLOYEE_LOGIN_CARD: {
        db.beginTransaction();
        long rowId = 0;
        try {
          rowId = db.insertOrThrow("employee_login_card", null, initialValues);
          db.setTransactionSuccessful();
        } catch(Exception e) {
          ALog.e(this, e, "Error inserting row to employee_login_card DB");
        } finally {
          db.endTransaction();
        }
        if (rowId > 0) {
          Uri u = ContentUris.withAppendedId(MerchantsContract.EmployeeLoginCard.CONTENT_URI, rowId);
          // notify listeners
          getContext().getContentResolver().notifyChange(u, null, false);
          return u;
        }
        break;
      }
      case EMPLOYEE_FINGERPRINT: {
        db.beginTransaction();
        long rowId = 0;
        try {
          rowId = db.insertOrThrow("employee_fingerprint", null, initialValues);
          db.setTransactionSuccessful();
        } catch(Exception e) {
          ALog.e(this, e, "Error inserting row to employee_fingerprint DB"+e.getMessage());
        } finally {
          db.endTransaction();
        }
        if (rowId > 0) {
          Uri u = ContentUris.withAppendedId(MerchantsContract.EmployeeFingerprint.CONTENT_URI, rowId);
          // notify listeners
          getContext().getContentResolver().notifyChange(u, null, false);
          return u;
        }
        break;
      }
      default:
        throw new IllegalArgumentException("Unknown Uri " + uri);
    }
    // Reached only through a case whose rowId stayed at 0 or below.
    throw new SQLException("Failed to insert row into " + uri);
  }

  /**
   * Account URIs are answered first with no caller check and without a database. Every other code
   * requires a system caller, a caller passing the AccountAuthenticator package check, or one
   * holding Permission.MERCHANT_R. Only permission holders get the restricted employee projection,
   * while the other tables are returned in full to them.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    int typeCode = sUriMatcher.match(uri);
    EngineMerchantImpl engineMerchant = MerchantFactory.getActive(getContext());
    DatabaseHelper dbHelper;
    boolean restrictedCaller = false;

    // Both account branches build in-memory cursors and ignore projection, selection and
    // sortOrder. ACCOUNT_ACTIVE returns null when there is no active merchant.
    if(typeCode == ACCOUNT_ACTIVE || typeCode == ACCOUNT) {
      if(typeCode == ACCOUNT_ACTIVE) {
        // Get the current active account.
        MatrixCursor c = null;
        if (engineMerchant != null) {
          c = new MatrixCursor(sAccountsColumns, 1);
          // The _id column is always 0, and active is the string "1" or "0", not an integer.
          c.addRow(new Object[] { 0, engineMerchant.getId(), engineMerchant.getAccountName(), engineMerchant.getName(), "1" });
        }
        return c;
      } else {
        // Lists every known merchant id and looks each one up to fill name, account name and
        // active state.
        String[] merchantIds = MerchantFactory.getMerchantIds(getContext());
        MatrixCursor c = new MatrixCursor(sAccountsColumns, merchantIds.length);
        for (String id : merchantIds) {
          EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(getContext(), id);
          c.addRow(new Object[] { 0, merchant.getId(), merchant.getAccountName(), merchant.getName(), merchant.isActive() ? "1" : "0" });
        }
        return c;
      }
    } else if (AccountAuthenticator.isCallerSystem(getContext()) || AccountAuthenticator.isCallerClover(getContext())) {
      // system has access!!!
      dbHelper = getDbHelper(getContext(), uri);
      // A URI that resolves to no merchant gives a null cursor, not an exception.
      if (dbHelper == null) {
        return null;
      }
    } else if (AppPermissions.instance(getContext()).isAllowed(Permission.MERCHANT_R)) {
      // Marks the caller as restricted so that the employee branches, including the card join,
      // blank unhashed_pin.
      restrictedCaller = true;
      dbHelper = getDbHelper(getContext(), uri);
      if (dbHelper == null) {
        return null;
      }
    } else {
      // Callers failing all three checks are rejected with the calling package name in the
      // message.
      throw new SecurityException("Access denied to package " + AccountAuthenticator.getCallerPackageName(getContext()));
    }

    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

    switch (typeCode) {
      case PROPERTY:
        qb.setTables("properties");
        qb.setProjectionMap(sPropertiesProjectionMap);
        break;
      case PROPERTY_ID:
        qb.setTables("properties");
        qb.setProjectionMap(sPropertiesProjectionMap);

        long id = ContentUris.parseId(uri);
        // The UriMatcher "#" pattern already guarantees a numeric last segment, so parseId yields
        // the row id that is added as an _id condition.
        if (id >= 0) {
          qb.appendWhere("_id=" + id);
        }
        break;
      case LOCALPROPERTY:
        qb.setTables("localproperties");
        qb.setProjectionMap(sPropertiesProjectionMap);
        break;
      case LOCALPROPERTY_ID:
        qb.setTables("localproperties");
        qb.setProjectionMap(sPropertiesProjectionMap);

        long id2 = ContentUris.parseId(uri);
        if (id2 >= 0) {
          qb.appendWhere("_id=" + id2);
        }
        break;
      case EMPLOYEE:
        qb.setTables("employees");
        // The restricted map swaps unhashed_pin for a NULL expression, so a restricted caller
        // requesting that column gets null values instead of an error.
        qb.setProjectionMap(restrictedCaller ? sRestrictedEmployeesProjectionMap : sEmployeesProjectionMap);
        break;
      case EMPLOYEE_ID:
        qb.setTables("employees");
        qb.setProjectionMap(restrictedCaller ? sRestrictedEmployeesProjectionMap : sEmployeesProjectionMap);

        long id3 = ContentUris.parseId(uri);
        if (id3 >= 0) {
          qb.appendWhere("_id=" + id3);
        }
        break;
      case SERVICE_CHARGE:
        qb.setTables("service_charge");
        qb.setProjectionMap(sServiceChargeProjectionMap);
        break;
      case SERVICE_CHARGE_ID:
        qb.setTables("service_charge");
        qb.setProjectionMap(sServiceChargeProjectionMap);

        long id4 = ContentUris.parseId(uri);
        if (id4 >= 0) {
          qb.appendWhere("_id=" + id4);
        }
        break;
      case ADDITIONAL_CHARGE:
        qb.setTables("additional_charges");
        qb.setProjectionMap(sAdditionalChargeProjectionMap);
        break;
      case ADDITIONAL_CHARGE_ID:
        qb.setTables("additional_charges");
        qb.setProjectionMap(sAdditionalChargeProjectionMap);

        long id5 = ContentUris.parseId(uri);
        if (id5 >= 0) {
          qb.appendWhere("_id=" + id5);
        }
        break;
      case EMPLOYEE_LOGIN_CARD:
        qb.setTables("employee_login_card");
        qb.setProjectionMap(sEmployeeLoginCardProjectionMap);
        break;
      case EMPLOYEE_LOGIN_CARD_ID:
        qb.setTables("employee_login_card");
        qb.setProjectionMap(sEmployeeLoginCardProjectionMap);

        long id6 = ContentUris.parseId(uri);
        if (id6 >= 0) {
          qb.appendWhere("_id=" + id6);
        }
        break;
      case EMPLOYEE_FINGERPRINT:
        qb.setTables("employee_fingerprint");
        qb.setProjectionMap(sEmployeeFingerprintProjectionMap);
        break;
      case EMPLOYEE_WITH_LOGIN_CARD:
        // Handled with a raw SQL join instead of the builder. The caller's projection, selection
        // and sortOrder are ignored, and the returned cursor has no _id column and no notification
        // URI.
        String cardNumber = uri.getLastPathSegment();
        if (TextUtils.isEmpty(cardNumber)) {
          ALog.e(this, "Error - card number is empty or null");
          return null;
        }
        SQLiteDatabase readDb = dbHelper.getReadableDatabase();
        // Lists the same employee columns as the projection map except _id. For restricted callers
        // unhashed_pin becomes NULL, matching sRestrictedEmployeesProjectionMap.
        String sql = "SELECT employees.id,employees.pin," + (restrictedCaller ? "NULL AS unhashed_pin" : "employees.unhashed_pin") + ",employees.role,employees.role_id,employees.modified,employees.name,employees.email,employees.nickname,employees.active,employees.is_owner FROM employees JOIN employee_login_card ON employees.id=employee_login_card.assigned_to_employee_id WHERE employee_login_card.card_number=?";
        // The card number is bound as a parameter rather than concatenated into the SQL.
        Cursor c = readDb.rawQuery(sql, new String[] { cardNumber });
        return c;
      default:
        throw new IllegalArgumentException("Unknown Uri " + uri);
    }

    // Get the database and run the query
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    // Group-by and having are not supported. The id condition added by appendWhere is ANDed with
    // the caller's selection.
    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

    // Tell the cursor what uri to watch, so it knows when its source data changes
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  /**
   * Stricter than query: only the two AccountAuthenticator caller checks admit a caller, so
   * Permission.MERCHANT_R holders cannot write. Unknown URIs throw, including login card id paths
   * and the card join path.
   */
  @Override
  public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    if (AccountAuthenticator.isCallerSystem(getContext()) || AccountAuthenticator.isCallerClover(getContext())) {
      // system has access!!!
    } else {
      throw new SecurityException("Access denied to package " + AccountAuthenticator.getCallerPackageName(getContext()));
    }
    DatabaseHelper dbHelper = getDbHelper(getContext(), uri);
    if (dbHelper == null) {
      return 0;
    }

    int count = 0;
    long id = 0;
    String finalWhere = "";
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    // Id URIs combine the row id with the caller's clause exactly as delete does. Login card and
    // fingerprint updates accept only the collection path with the caller's where clause.
    switch (sUriMatcher.match(uri)) {
      case PROPERTY:
        db.beginTransaction();
        try {
          count = db.update("properties", values, where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case PROPERTY_ID:
        id = ContentUris.parseId(uri);
        finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        db.beginTransaction();
        try {
          count = db.update("properties", values, finalWhere, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case LOCALPROPERTY:
        db.beginTransaction();
        try {
          count = db.update("localproperties", values, where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case LOCALPROPERTY_ID:
        id = ContentUris.parseId(uri);
        finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        db.beginTransaction();
        try {
          count = db.update("localproperties", values, finalWhere, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case EMPLOYEE:
        db.beginTransaction();
        try {
          count = db.update("employees", values, where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case EMPLOYEE_ID:
        id = ContentUris.parseId(uri);
        finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        db.beginTransaction();
        try {
          count = db.update("employees", values, finalWhere, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case SERVICE_CHARGE:
        db.beginTransaction();
        try {
          count = db.update("service_charge", values, where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case SERVICE_CHARGE_ID:
        id = ContentUris.parseId(uri);
        finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        db.beginTransaction();
        try {
          count = db.update("service_charge", values, finalWhere, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case ADDITIONAL_CHARGE:
        db.beginTransaction();
        try {
          count = db.update("additional_charges", values, where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case ADDITIONAL_CHARGE_ID:
        id = ContentUris.parseId(uri);
        finalWhere = "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
        db.beginTransaction();
        try {
          count = db.update("additional_charges", values, finalWhere, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case EMPLOYEE_LOGIN_CARD:
        db.beginTransaction();
        try {
          count = db.update("employee_login_card", values, where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      case EMPLOYEE_FINGERPRINT:
        db.beginTransaction();
        try {
          count = db.update("employee_fingerprint", values, where, whereArgs);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        break;
      default:
        // Unlike delete, an unmatched URI throws here, so nothing is written and no notification
        // is sent.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    if (count > 0) {
      getContext().getContentResolver().notifyChange(uri, null, false);
    }
    return count;
  }

  /**
   * ContentProvider.shutdown needs a newer API level, hence the lint suppression. It is not called
   * during normal operation.
   */
  @SuppressLint("NewApi")
  @Override
  public void shutdown() {
    super.shutdown();
    // Closing under the map lock keeps getDbHelper from handing out a helper that is being closed.
    // Later requests build new helpers.
    synchronized(sDbHelperMap) {
      ALog.d(this, "shutdown dbHelperMap count=%s", sDbHelperMap.size());
      for(Map.Entry<String, DatabaseHelper> dbHelpEnt : sDbHelperMap.entrySet()) {
        DatabaseHelper dbHelper = dbHelpEnt.getValue();
        if(dbHelper != null) {
          dbHelper.close();
        }
      }
      sDbHelperMap.clear();
    }
  }

  /**
   * Writes or deletes each key in the local properties table, then notifies the collection URI.
   */
  public static void syncLocalProperties(Context context, String merchantId, Bundle properties) {
    syncPropertiesInternal(context, "localproperties", merchantId, properties);
    context.getContentResolver().notifyChange(MerchantsContract.LocalProperties.CONTENT_URI, null, false);
  }

  public static void syncProperties(Context context, String merchantId, Bundle properties) {
    syncPropertiesInternal(context, "properties", merchantId, properties);
    context.getContentResolver().notifyChange(MerchantsContract.Properties.CONTENT_URI, null, false);
  }

  public static Bundle loadLocalProperties(Context context, String merchantId, String... keys) {
    return loadProperties(context, "localproperties", merchantId, keys);
  }
  public static Bundle loadProperties(Context context, String merchantId, String... keys) {
    return loadProperties(context, "properties", merchantId, keys);
  }

  /**
   * Reads the requested names from a property table and rebuilds typed Bundle entries from the
   * stored JSON and class name. With no keys the where clause stays null and every row is
   * returned. It returns null when merchantId is empty, so callers must check for null.
   */
  private static Bundle loadProperties(Context context, String tableName, String merchantId, String... keys) {
    Bundle loadedProperties = new Bundle();
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables(tableName);
    qb.setProjectionMap(sPropertiesProjectionMap);

    // one "name =?" clause per requested key, joined with OR
    String where = null;
    // Only the number of keys matters here. Two keys produce "(name =? ) OR (name =? )", and the
    // keys array supplies the two arguments in the same order.
    for(String key : (keys != null && keys.length > 0 ? keys : new String[]{})) {
      where = concatenateWhere(where, NAME_WHERE_CLAUSE);
    }

    DatabaseHelper dbHelper = getDbHelper(context, merchantId);
    if (dbHelper == null) {
      return null;
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();

    // The keys array is passed unchanged as selectionArgs, so its length always equals the number
    // of placeholders built above.
    Cursor c = qb.query(db, null, where, keys, null, null, null);

    if(c != null) {
      try {
        while (c.moveToNext()) {
          String name = c.getString(c.getColumnIndex("name"));
          if(TextUtils.isEmpty(name)) {
            continue;
          }
          
          String value = c.getString(c.getColumnIndex("value"));
          String type = c.getString(c.getColumnIndex("type"));

          try {
            // The type column names the class to decode into. A row with type java.lang.Integer
            // and value "7" becomes Integer 7 and is stored with putInt.
            Object val = Json.mapper.readValue(value, Class.forName(type));

            if (val instanceof Boolean) {
              loadedProperties.putBoolean(name, (Boolean) val);
            } else if (val instanceof Long) {
              loadedProperties.putLong(name, (Long) val);
            } else if (val instanceof Double) {
              loadedProperties.putDouble(name, (Double) val);
            } else if (val instanceof Integer) {
              loadedProperties.putInt(name, (Integer) val);
            } else if (val instanceof String) {
              loadedProperties.putString(name, (String) val);
            } else if (val instanceof Map) {
              // Map and ArrayList values are returned as JSON strings, not as nested structures.
              loadedProperties.putString(name, Json.mapper.writeValueAsString(val));
            } else if (val instanceof ArrayList) {
              loadedProperties.putString(name, Json.mapper.writeValueAsString(val));
            } else if (val instanceof Bundle) {
              // Bundles are stored as JSON maps by syncPropertiesInternal, so the value is re-read
              // as a Map and converted back into a Bundle.
              loadedProperties.putBundle(name, BundleTransform.toBundle(Json.mapper.readValue(value, Map.class)));
            } else {
              loadedProperties.putString(name, val.toString());
            }
          } catch (JsonParseException e) {
            e.printStackTrace();
          } catch (JsonMappingException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          } catch (ClassNotFoundException e) {
            e.printStackTrace();
          }

          ALog.d(MerchantsProvider.class, "load[%s] name=%s, type=%s, value=%s", tableName, name, type, value);
        }
      } finally {
        c.close();
      }
    }
    
    return loadedProperties;
  }

  private static Set<String> IGNORED_PROPERTIES = new HashSet<String>() {{
    add("customDiscounts");
  }};

  /**
   * No transaction is used, so each key's insert or delete commits on its own. An exception stops
   * the loop, is logged, and leaves the keys written so far in place.
   */
  private static void syncPropertiesInternal(Context context, String tableName, String merchantId, Bundle properties) {
    properties = new Bundle(properties); // create an independent copy of the bundle
    ALog.d(MerchantsProvider.class, "sync[%s] properties=%s", tableName, properties.toString());
    // The helper is looked up by merchantId directly, without the URI resolution used by the
    // ContentProvider methods.
    SQLiteDatabase db = getDbHelper(context, merchantId).getWritableDatabase();
    try {
      ContentValues values = new ContentValues();
      for(String key : properties.keySet()) {
        values.clear();
        Object val = properties.get(key);

        String type = val != null ? val.getClass().getName() : null;

        // A non-null value is upserted through the name column's replace-on-conflict rule, and a
        // null value deletes that name. A bundle {a: 1, b: null} writes row a with type
        // java.lang.Integer and value "1" and removes row b.
        if(type != null) {
          values.put("name", key);
          values.put("type", type);
          try {
            // type is taken before this conversion, so a Bundle is recorded under the Bundle class
            // name while its value is map JSON. loadProperties relies on that pairing.
            if(val instanceof Bundle) {
              val = BundleTransform.toMap((Bundle)val);
            }
            // If serialization fails, no value is put. The NOT NULL constraint then makes
            // insertOrThrow throw, which the outer catch logs, and the remaining keys are not
            // processed.
            values.put("value", Json.mapper.writeValueAsString(val));
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
          long id = db.insertOrThrow(tableName, null, values);
          ALog.d(MerchantsProvider.class, "sync[%s] id=%s values=%s", tableName, id, values.toString());
        } else {
          // delete
          db.delete(tableName, "name=?", new String[]{key});
          ALog.d(MerchantsProvider.class, "sync[%s] deleted key=%s", tableName, key);
        }
      }
    } catch (Exception e) {
      ALog.e(MerchantsProvider.class, e, "failed syncing properties");
    }
  }

  /**
   * An empty token or a null map only logs and returns. merchantName is used as the database key.
   * Unlike the Bundle version, null values are skipped rather than deleted, and everything runs in
   * one transaction, so a single failure rolls back every row.
   */
  public static void syncProperties(Context context, String merchantName, String token, Map<String, Object> properties) {
    if(TextUtils.isEmpty(token)) {
      ALog.e(MerchantsProvider.class, "invalid token %s", token);
      return;
    }
    if(properties == null) {
      ALog.e(MerchantsProvider.class, "invalid properties map");
      return;
    }

    SQLiteDatabase db = getDbHelper(context, merchantName).getWritableDatabase();
    db.beginTransaction();
    try {
      ContentValues values = new ContentValues();

      for(Map.Entry<String, Object> prop : properties.entrySet()) {
        values.clear();
        Object val = prop.getValue();

        if(val != null) {
          values = new ContentValues();
          values.put("name", prop.getKey());
          try {
            values.put("value", Json.mapper.writeValueAsString(val));
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
          values.put("type", val.getClass().getName());
          // A repeated name replaces the existing row through the replace-on-conflict rule, so
          // this insert doubles as an update.
          long id = db.insertOrThrow("properties", null, values);
          ALog.d(MerchantsProvider.class, "syncProperties id=%s  %s", id, values.toString());
        }
      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      ALog.e(MerchantsProvider.class, e, "failed syncing properties");
    } finally {
      db.endTransaction();
    }
    // The notification is sent even when the transaction rolled back.
    context.getContentResolver().notifyChange(MerchantsContract.Properties.CONTENT_URI, null, false);
  }


  /**
   * Makes the local employee and login card tables match the response in one transaction. Local
   * employees missing from the response are deleted with their fingerprints. Listed employees are
   * updated or inserted, their cards are upserted while their uuids are recorded, and cards not
   * seen are deleted. Any exception rolls back all of it.
   */
  public static void syncEmployees(Context context, String merchantName, String token, EmployeesResponse employeesResponse) {
    if(employeesResponse == null || employeesResponse.employees == null) {
      return;
    }

    SQLiteDatabase db = getDbHelper(context, merchantName).getWritableDatabase();
    
    Set<String> uuidSet = new HashSet<>();
    
    // Collects the server's employee ids. With local rows A and B and a response of B and C, A is
    // deleted, B is updated and C is inserted.
    for (Employee employee : employeesResponse.employees) {
      uuidSet.add(employee.id);
    }

    // delete no longer existing employees
    db.beginTransaction();
    try {
      Set<String> existingEmployees = new HashSet<>();
      Cursor c = null;
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      qb.setTables("employees");
      qb.setProjectionMap(sEmployeesProjectionMap);
      try {
        c = qb.query(db, new String[] { "id" }, null,
            null, null, null, null);
        if (c != null) {
          int colIndex = c.getColumnIndex("id");
          while (c.moveToNext()) {
            String uuid = c.getString(colIndex);
            existingEmployees.add(uuid);
            // Deleting while iterating the cursor is done inside the same transaction. The
            // fingerprint rows are removed along with the employee.
            if (!uuidSet.contains(uuid)) {
              db.delete("employees", "id=?", new String[] { uuid });
              db.delete("employee_fingerprint", "employee_id=?", new String[] { uuid });
            }
          }
        }
      } finally {
        if (c != null)
          c.close();
      }

      // Read before any card is upserted, so it reflects only cards present before this sync.
      HashSet<String> existingEmployeeCardsSet = getCurrentEmployeeCardIds(db);
      Set<String> newEmployeeCardsSet = new HashSet<>();
      
      // update / insert the current list
      ContentValues values = new ContentValues();

      for (Employee employee : employeesResponse.employees) {
        values.clear();
        values.put("role", employee.role.name());
        // Falls back to the first role's id when roleId is null. A null roleId with an empty roles
        // list throws and rolls back the whole sync.
        values.put("role_id", employee.roleId != null ? employee.roleId : employee.roles.get(0).id);

        // Don't store a hashed version of a hashed pin
        if(employee.unhashedPin == null) {
          // When no separate unhashed pin is sent, the pin field is treated as raw. Pin "1234"
          // stores md5Hex("1234") in pin and "1234" in unhashed_pin.
          values.put("pin", employee.pin != null ? Ids.md5Hex(employee.pin) : null);
          values.put("unhashed_pin", employee.pin);
        } else {
          values.put("pin", employee.pin);
          values.put("unhashed_pin", employee.unhashedPin);
        }

        values.put("name", employee.name != null ? employee.name : "");
        values.put("nickname", employee.nickname);
        values.put("email", employee.email);
        values.put("is_owner", employee.isOwner);
        // Records the local time of this sync, not a server timestamp.
        values.put("modified", System.currentTimeMillis());

        // The id is put only for inserts. Updates match on id, so the existing row keeps its _id.
        if (existingEmployees.contains(employee.id)) {
          int rows = db.update("employees", values,
              "id=?", new String[] { employee.id });
          ALog.d(MerchantsProvider.class, "update employee %s %s", employee.name, rows);
        } else {
          values.put("id", employee.id);
          long count = db.insertOrThrow("employees", null, values);
          ALog.d(MerchantsProvider.class, "insert employee %s into row %s", employee.name, count);
        }
        if(employee.employeeCards != null) {
          for (EmployeeCard employeeCard : employee.employeeCards) {
            updateEmployeeCard(db, employeeCard, existingEmployeeCardsSet, newEmployeeCardsSet);
          }
        }
      }

      // Cards recorded before this sync whose uuid was not seen in any employee's list are
      // removed.
      for (String cardId : existingEmployeeCardsSet) {
        if(!newEmployeeCardsSet.contains(cardId)) {
          db.delete("employee_login_card", "uuid=?", new String[] { cardId });
        }
      }

      db.setTransactionSuccessful();
    } catch (Exception e) {
      ALog.e(MerchantsProvider.class, e, "failed syncing employees");
    } finally {
      db.endTransaction();
    }

    // The notification is sent whether the transaction committed or rolled back.
    context.getContentResolver().notifyChange(MerchantsContract.Employees.CONTENT_URI, null, false);
  }

  /**
   * Returns the uuid of every login card row. It runs on the caller's database handle, inside
   * syncEmployees' open transaction.
   */
  private static HashSet<String> getCurrentEmployeeCardIds(SQLiteDatabase db) {
    HashSet<String> existingEmployeeCards = new HashSet<>();
    Cursor c = null;
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    qb.setTables("employee_login_card");
    qb.setProjectionMap(sEmployeeLoginCardProjectionMap);
    try {
      c = qb.query(db, new String[] { "uuid" }, null, null, null, null, null);
      if (c != null) {
        int colIndex = c.getColumnIndex("uuid");
        while (c.moveToNext()) {
          String uuid = c.getString(colIndex);
          existingEmployeeCards.add(uuid);
        }
      }
    } finally {
      if (c != null)
        c.close();
    }
    return existingEmployeeCards;
  }

  /**
   * Upserts one login card, keyed by uuid, and records the uuid as still present.
   */
  private static void updateEmployeeCard(SQLiteDatabase db, EmployeeCard employeeCard, HashSet<String> existingEmployeeCards,
      Set<String> newEmployeeCardsSet) {
    ContentValues values = new ContentValues();

    // The card's employee and updater objects are dereferenced directly, so a card missing either
    // one throws and rolls back the employee sync.
    values.put("assigned_to_employee_id", employeeCard.employee.id);
    values.put("updated_by_employee_id", employeeCard.updater.id);
    values.put("created_time", employeeCard.createdTime);
    values.put("modified_time", employeeCard.modifiedTime);

    newEmployeeCardsSet.add(employeeCard.id);

    // An existing card keeps its stored uuid and card_number, and only assignment, updater and
    // times change. A new card whose card_number is already used by another row fails the UNIQUE
    // constraint and throws.
    if (existingEmployeeCards.contains(employeeCard.id)) {
      int numOfRows = db.update("employee_login_card", values, "uuid=?", new String[] { employeeCard.id });
      ALog.d(MerchantsProvider.class, "update employee card %s %s", employeeCard.number, numOfRows);
    } else {
      values.put("uuid", employeeCard.id);
      values.put("card_number", employeeCard.number);
      long count = db.insertOrThrow("employee_login_card", null, values);
      ALog.d(MerchantsProvider.class, "insert employee card %s into row %s", employeeCard.number, count);
    }
  }


  // Sync ServiceCharges
  public static void syncServiceCharges(Context context, String merchantId, String token, List<ServiceCharge> serviceCharges) {
    // A null list returns without changes. Otherwise it follows the same delete-then-upsert
    // pattern as syncEmployees, keyed by service charge id, in one transaction.
    if(serviceCharges == null) {
      return;
    }

    // Resolved by merchantId directly, as in the other static sync helpers.
    SQLiteDatabase db = getDbHelper(context, merchantId).getWritableDatabase();

    Set<String> serviceChargeIdSet = new HashSet<>();

    for (ServiceCharge serviceCharge : serviceCharges) {
      serviceChargeIdSet.add(serviceCharge.id);
    }

    // delete no longer existing serviceCharges
    db.beginTransaction();
    try {
      Set<String> existingServiceCharges = new HashSet<>();
      Cursor c = null;
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      qb.setTables("service_charge");
      qb.setProjectionMap(sServiceChargeProjectionMap);
      try {
        c = qb.query(db, new String[] { "id" }, null,
            null, null, null, null);
        if (c != null) {
          int colIndex = c.getColumnIndex("id");
          while (c.moveToNext()) {
            String id = c.getString(colIndex);
            existingServiceCharges.add(id);
            if (!serviceChargeIdSet.contains(id)) {
              db.delete("service_charge", "id=?", new String[] { id });
            }
          }
        }
      } finally {
        if (c != null)
          c.close();
      }

      // update / insert the current list
      ContentValues values = new ContentValues();

      for (ServiceCharge serviceCharge : serviceCharges) {
        values.clear();

        values.put("id", serviceCharge.id);
        // name is also replace-on-conflict, so inserting a charge whose name matches a row with a
        // different id removes that other row.
        values.put("name", serviceCharge.name);
        values.put("percentage", serviceCharge.percentage);
        values.put("percentageDecimal", serviceCharge.percentageDecimal);
        values.put("enabled", serviceCharge.enabled);

        // Existing ids are updated in place, and new ids are inserted.
        if (existingServiceCharges.contains(serviceCharge.id)) {
          int rows = db.update("service_charge", values,
              "id=?", new String[] { serviceCharge.id });
          ALog.d(MerchantsProvider.class, "update service charge %s %s", serviceCharge.name, rows);
        } else {
          values.put("id", serviceCharge.id);
          long count = db.insertOrThrow("service_charge", null, values);
          ALog.d(MerchantsProvider.class, "insert service charge %s into row %s", serviceCharge.name, count);
        }
      }

      db.setTransactionSuccessful();
    } catch (Exception e) {
      ALog.e(MerchantsProvider.class, e, "failed syncing service charges");
    } finally {
      db.endTransaction();
    }

    context.getContentResolver().notifyChange(MerchantsContract.ServiceCharge.CONTENT_URI, null, false);
  }

  /**
   * Uses the same delete-then-upsert pattern for additional charges, keyed by getId(). Because
   * type is unique with replace, two charges of the same type leave only the one written last.
   */
  public static void syncAdditionalCharges(Context context, String merchantId, String token, List<AdditionalCharge> additionalCharges) {
    if (additionalCharges == null) {
      return;
    }

    SQLiteDatabase db = getDbHelper(context, merchantId).getWritableDatabase();

    Set<String> additionalChargeIdSet = new HashSet<>();

    for (AdditionalCharge charge : additionalCharges) {
      additionalChargeIdSet.add(charge.getId());
    }

    db.beginTransaction();
    try {
      Set<String> existingAdditionalCharges = new HashSet<>();
      Cursor c = null;
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      qb.setTables("additional_charges");
      qb.setProjectionMap(sAdditionalChargeProjectionMap);
      try {
        c = qb.query(db, new String[] { "id" }, null, null, null, null, null);
        if (c != null) {
          int colIndex = c.getColumnIndex("id");
          while (c.moveToNext()) {
            String id = c.getString(colIndex);
            existingAdditionalCharges.add(id);
            if (!additionalChargeIdSet.contains(id)) {
              db.delete("additional_charges", "id=?", new String[] { id });
            }
          }
        }
      } finally {
        if (c != null) {
          c.close();
        }
      }

      // update / insert the current list
      ContentValues values = new ContentValues();

      for (AdditionalCharge charge : additionalCharges) {
        values.clear();

        values.put("id", charge.getId());
        // Calls name() on the charge type, so a charge with a null type throws and rolls back the
        // whole sync.
        values.put("type", charge.getType().name());
        values.put("amount", charge.getAmount());
        values.put("percentageDecimal", charge.getPercentageDecimal());
        values.put("isCashbackOnly", charge.getIsCashbackOnly());
        values.put("enabled", charge.getEnabled());

        if (existingAdditionalCharges.contains(charge.getId())) {
          int rows = db.update("additional_charges", values, "id=?", new String[] { charge.getId() });
          ALog.d(MerchantsProvider.class, "update additional charge %s %s", charge.getType().name(), rows);
        } else {
          values.put("id", charge.getId());
          long count = db.insertOrThrow("additional_charges", null, values);
          ALog.d(MerchantsProvider.class, "insert additional charge %s into row %s", charge.getType().name(), count);
        }
      }

      db.setTransactionSuccessful();
    } catch (Exception e) {
      ALog.e(MerchantsProvider.class, e, "failed syncing additional charges");
    } finally {
      db.endTransaction();
    }

    context.getContentResolver().notifyChange(MerchantsContract.AdditionalCharge.CONTENT_URI, null, false);
  }

  /**
   * Resolves the Account behind a provider URI. A non-empty token wins. Otherwise both account
   * parameters are required and the account of that type with a matching name is returned. A
   * missing parameter or an unmatched account throws IllegalArgumentException.
   */
  public Account getAccount(Uri uri) {
    String token = uri.getQueryParameter("token");
    if (!TextUtils.isEmpty(token)) {
      return MerchantFactory.getByToken(getContext(), token).getAccount();
    } else {
      String accountName = uri.getQueryParameter("account_name");
      String accountType = uri.getQueryParameter("account_type");
      if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountType)) {
        throw new IllegalArgumentException(String.format(Locale.US, "must provide '%s' and '%s' query params",
            "account_name", "account_type"));
      }
      // Scans only accounts of the given type and compares names exactly.
      AccountManager accountManager = AccountManager.get(getContext());
      Account[] accounts = accountManager.getAccountsByType(accountType);
      for (Account account : accounts) {
        if (account.name.equals(accountName)) {
          return account;
        }
      }
      throw new IllegalArgumentException(String.format(Locale.US, "unknown account: name=%s, type=%s", accountName, accountType));
    }
  }

  /**
   * Adds the account's name and type as query parameters so that getDbHelper resolves that
   * merchant's database. A null account leaves a bare URI, which falls back to the settings
   * merchant id.
   */
  private Uri employeeLoginCardUriWithAccount(Account pAccount) {
    Uri.Builder builder = MerchantsContract.EmployeeLoginCard.CONTENT_URI.buildUpon();
    if (pAccount != null) {
      builder.appendQueryParameter("account_name", pAccount.name);
      builder.appendQueryParameter("account_type", pAccount.type);
    }
    Uri uri = builder.build();
    return uri;
  }

  /**
   * Synchronized on the provider instance so that two concurrent calls cannot read the same
   * counter before either has written the increment. Any failure, including a null property Bundle
   * for an unresolved merchant, is logged and yields null.
   */
  private synchronized String fetchTransactionNumber(Account account) {
    try {
      String merchantId = AccountAuthenticator.getMerchantId(getContext(), account);
      Bundle localProperties = MerchantsProvider.loadLocalProperties(getContext(), merchantId,
          "localDevicePropertyTerminalPrefix",
          "localDevicePropertyTransactionNumber");

      // Missing properties default to 0.
      int terminalPrefix = localProperties.getInt("localDevicePropertyTerminalPrefix", 0);
      int transactionNumber = localProperties.getInt("localDevicePropertyTransactionNumber", 0);
      // The prefix is concatenated as plain digits before a five-digit zero-padded counter. Prefix
      // 3 and counter 42 give "300042", and the stored counter becomes 43. Counters of six or more
      // digits are not truncated: 123456 gives "3123456".
      String transactionNo = terminalPrefix + String.format(Locale.US, "%05d", transactionNumber);

      Bundle update = new Bundle();
      update.putInt("localDevicePropertyTransactionNumber", transactionNumber + 1);
      // The incremented counter is written back after the number is built, and the returned number
      // uses the pre-increment value.
      syncLocalProperties(getContext(), merchantId, update);

      return transactionNo;
    } catch (Exception e) {
      ALog.e(this, e, "error getting transaction number");
    }
    return null;
  }

  /**
   * Sets only the counter back to 0 and leaves the prefix unchanged. The merchant id comes from
   * account authentication rather than AccountAuthenticator.getMerchantId as in
   * fetchTransactionNumber.
   */
  private void resetTransactionNumber(Account account) {
    try {
      String merchantId = CloverAuth.authenticate(getContext(), account).merchantId;

      Bundle update = new Bundle();
      update.putInt("localDevicePropertyTransactionNumber", 0);
      syncLocalProperties(getContext(), merchantId, update);
    } catch (Exception e) {
      // silently deal with this
    }
  }

  /**
   * The extras Bundle must be non-null for all three methods because the ACCOUNT parcelable is
   * read from it. Any other method name goes to the superclass, which returns null by default.
   */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if ("GET_NEXT_TRANSACTION_NO".equals(method)) {
      checkCallerTrusted();
      // TRANSACTION_NUMBER is null when fetchTransactionNumber failed.
      String tn = fetchTransactionNumber(extras.<Account> getParcelable("ACCOUNT"));
      Bundle b = new Bundle();
      b.putString("TRANSACTION_NUMBER", tn);
      return b;

    } else if ("RESET_TRANSACTION_NO".equals(method)) {
      checkCallerTrusted();
      resetTransactionNumber(extras.<Account> getParcelable("ACCOUNT"));
      return new Bundle();

    } else if ("GET_LOCAL_PROPERTY".equals(method)) {
      // Admits the same callers as query: system, the AccountAuthenticator package check, or
      // holders of Permission.MERCHANT_R.
      if (!AccountAuthenticator.isCallerSystem(getContext()) && !AccountAuthenticator.isCallerClover(getContext())
          && !AppPermissions.instance(getContext()).isAllowed(Permission.MERCHANT_R)) {
        throw new SecurityException("Access denied to package " + AccountAuthenticator.getCallerPackageName(getContext()));
      }
      return getLocalProperty(extras.<Account> getParcelable("ACCOUNT"), arg);
    }

    return super.call(method, arg, extras);
  }

  /**
   * Applies the same two caller checks as update, without the permission-based path.
   */
  private void checkCallerTrusted() {
    if (!AccountAuthenticator.isCallerSystem(getContext()) && !AccountAuthenticator.isCallerClover(getContext())) {
      throw new SecurityException("Access denied to package " + AccountAuthenticator.getCallerPackageName(getContext()));
    }
  }

  /**
   * Authenticates the account when one is given and falls back to the settings merchant_id when
   * authentication fails or yields no merchant id. It returns a Bundle containing the requested
   * key if it is stored, or null when loading fails.
   */
  private Bundle getLocalProperty(Account account, String key) {
    CloverAuth.AuthResult result = null;
    try {
      if (account != null) {
        result = CloverAuth.authenticate(getContext(), account);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      // The fallback also applies when authentication succeeded but returned an empty merchant id.
      String merchantId = result != null && !TextUtils.isEmpty(result.merchantId) ? result.merchantId
          : CloverSettings.Merchant.getString(getContext().getContentResolver(), "merchant_id");
      return loadLocalProperties(getContext(), merchantId, key);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Concatenates to Sql Where clauses using OR. The returned where clause will be of the format (where1) OR (where2)<br/>
   * You can pass in null or empty string if you don't have either of the where clauses
   */
  public static String concatenateWhere(String a, String b) {
    if (TextUtils.isEmpty(a)) {
      return b;
    }
    if (TextUtils.isEmpty(b)) {
      return a;
    }
    // Nesting grows with each call. A third key in loadProperties yields "((name =? ) OR (name =?
    // )) OR (name =? )", which is still valid SQL.
    return "(" + a + ") OR (" + b + ")";
  }
}
