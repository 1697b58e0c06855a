/*
 * Stores cash events in one SQLite database per merchant and exposes them through insert, query,
 * update and delete. The database is chosen by the account or token query parameters on each URI.
 * Every successful insert also queues the event for upload to the server through
 * TaskIntentService. The call entry point "addEntry" takes an account and an SDK cash event from a
 * Bundle, looks up the first active employee, and computes the running total from the latest
 * stored row. It then inserts the row through the ContentResolver. Helpers are cached per merchant
 * id in mDbHelperMap and closed together in shutdown.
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
import com.calvotro.common2.cashmanagement.CashManagementHelper;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.io.TaskIntentService;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.cash.CashContract;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CashProvider extends ContentProvider {

    private static final int DATABASE_VERSION = 1;
    /**
     * The merchant id is inserted into this pattern, so merchant id "ABC" gives the file name
     * "ABC_cash.db".
     */
    private static final String DATABASE_NAME_FORMAT = "%s_cash.db";

    private static final int CASHEVENT = 1;
    private static final int CASHEVENT_ID = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * SQLiteQueryBuilder rejects projected columns that are not keys here, which limits queries to
     * the seven cashevent columns.
     */
    private static final HashMap<String, String> sCashEventsProjectionMap;
    static {
        sUriMatcher.addURI("com.calvotro.cash", "cashevent", CASHEVENT);
        sUriMatcher.addURI("com.calvotro.cash", "cashevent/#", CASHEVENT_ID);

        sCashEventsProjectionMap = new HashMap<String, String>();
        sCashEventsProjectionMap.put("_id", "_id");
        sCashEventsProjectionMap.put("type", "type");
        sCashEventsProjectionMap.put("timestamp", "timestamp");
        sCashEventsProjectionMap.put("amount_change", "amount_change");
        sCashEventsProjectionMap.put("total", "total");
        sCashEventsProjectionMap.put("note", "note");
        sCashEventsProjectionMap.put("employee_id", "employee_id");
    }

    /**
     * Keyed by merchant id, with one helper and one database file per merchant. Entries are only
     * ever added, and shutdown closes them.
     */
    private HashMap<String, DatabaseHelper> mDbHelperMap = new HashMap<String, DatabaseHelper>();

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The timestamp column defaults to CURRENT_TIMESTAMP, but call() always supplies
            // System.currentTimeMillis() explicitly.
            db.execSQL("CREATE TABLE IF NOT EXISTS cashevent ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "type VARCHAR(255) NOT NULL," // CashEvent.EventType
                    + "timestamp timestamp default CURRENT_TIMESTAMP, "
                    + "amount_change BIGINT DEFAULT 0,"
                    + "total BIGINT DEFAULT 0,"
                    + "note TEXT,"
                    + "employee_id VARCHAR(255)"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            ALog.w(this, "Upgrading database from version %d to %d, which will destroy all old data",
                    oldVersion, newVersion);
            // Dropping the table erases every cash event for this merchant's database, as the log
            // message warns.
            db.execSQL("DROP TABLE IF EXISTS cashevent");
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Account name and type together take precedence over the token. For example, a URI carrying
     * account_name, account_type and token resolves by account and ignores the token. If neither
     * path yields a merchant, the method returns null, and each caller then returns 0 or null
     * without touching any database.
     */
    private synchronized DatabaseHelper getDbHelper(Uri uri) {
        String token = uri.getQueryParameter("token");
        String accountName = uri.getQueryParameter("account_name");
        String accountType = uri.getQueryParameter("account_type");
        Merchant merchant = null;
        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
            merchant = MerchantFactory.getByAccount(getContext(), new Account(accountName, accountType));
        } else if (!TextUtils.isEmpty(token)) {
            merchant = MerchantFactory.getByToken(getContext(), token);
        }
        if (merchant == null) {
            ALog.d(this, "Invalid merchant, account name=%s, type=%s, token=%s", accountName, accountType, token);
            return null;
        }

        String merchantId = merchant.getId();
        synchronized (mDbHelperMap) {
            DatabaseHelper dbHelper = mDbHelperMap.get(merchantId);
            if (dbHelper == null) {
                // Locale.US keeps the file name independent of the device locale's formatting
                // rules.
                dbHelper = new DatabaseHelper(getContext(), String.format(Locale.US, DATABASE_NAME_FORMAT, merchantId));
                mDbHelperMap.put(merchantId, dbHelper);
            }
            return dbHelper;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The caller check comes before the merchant lookup, so unauthorized callers are rejected
        // even for unknown merchants.
        AccountAuthenticator.checkCallerClover(getContext());

        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count = 0;
        // Unlike the other operations, a URI matching neither code does not throw here. It falls
        // through with count 0 and returns 0.
        switch (sUriMatcher.match(uri)) {
            case CASHEVENT:
                db.beginTransaction();
                try {
                    count = db.delete("cashevent", selection, selectionArgs);
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
                break;
            case CASHEVENT_ID:
                long id = ContentUris.parseId(uri);

                db.beginTransaction();
                try {
                    // The row id is combined with any caller selection. For example,
                    // ".../cashevent/7" with selection "type=?" becomes "_id=7 AND (type=?)".
                    count = db.delete("cashevent", "_id=" + id
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
                break;
        }

        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CASHEVENT:
                return "vnd.android.cursor.dir/cashevent";
            case CASHEVENT_ID:
                return "vnd.android.cursor.item/cashevent";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        AccountAuthenticator.checkCallerClover(getContext());

        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case CASHEVENT:
                long rowId = 0;
                db.beginTransaction();
                try {
                    // A constraint or type failure throws from insertOrThrow, skips
                    // setTransactionSuccessful, and rolls back in the finally block.
                    rowId = db.insertOrThrow("cashevent", null, initialValues);
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    // Observers are notified on the contract row URI for the new id, not on the
                    // URI the caller used.
                    Uri cashEventUri = ContentUris.withAppendedId(CashContract.CashEvent.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(cashEventUri, null, false);

                    // Queue the new cash event to be sent to the server
                    com.calvotro.common.message.CashEvent pcashEvent = new com.calvotro.common.message.CashEvent();
                    // The row is already committed at this point. If "type" is not an EventType
                    // constant name, valueOf throws IllegalArgumentException; if it is absent,
                    // valueOf throws NullPointerException. Either way the stored row is neither
                    // queued nor returned as a URI.
                    pcashEvent.type = com.calvotro.common.message.CashEvent.EventType.valueOf(initialValues.getAsString("type"));
                    pcashEvent.timestamp = initialValues.getAsLong("timestamp");
                    pcashEvent.amountChange = initialValues.getAsLong("amount_change");
                    pcashEvent.total = initialValues.getAsLong("total");
                    pcashEvent.note = initialValues.getAsString("note");
                    pcashEvent.employeeId = initialValues.getAsString("employee_id");
                    com.calvotro.common.message.CashEvent.Request request = new com.calvotro.common.message.CashEvent.Request();
                    request.cashEvent = pcashEvent;

                    // The merchant is resolved again with the same account-before-token precedence
                    // as getDbHelper, so the queued task targets the merchant whose database
                    // received the row.
                    String token = uri.getQueryParameter("token");
                    String accountName = uri.getQueryParameter("account_name");
                    String accountType = uri.getQueryParameter("account_type");
                    EngineMerchantImpl merchant = null;
                    if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
                        merchant = MerchantFactory.getByAccount(getContext(), new Account(accountName, accountType));
                    } else if (!TextUtils.isEmpty(token)) {
                        merchant = MerchantFactory.getByToken(getContext(), token);
                    }
                    // The upload request carrying the event is handed to TaskIntentService under
                    // the "/cos/v1/cash_event" path.
                    TaskIntentService.queueTask(getContext(), merchant, "/cos/v1/cash_event", request, false, 0, null);
                    return cashEventUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            case CASHEVENT_ID:
                throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        AccountAuthenticator.checkCallerClover(getContext());

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null) {
            return null;
        }

        // The match is checked after the helper lookup, so an unknown merchant returns null before
        // an unknown URI can throw.
        switch (sUriMatcher.match(uri)) {
            case CASHEVENT:
                qb.setTables("cashevent");
                qb.setProjectionMap(sCashEventsProjectionMap);
                break;
            case CASHEVENT_ID:
                qb.setTables("cashevent");
                qb.setProjectionMap(sCashEventsProjectionMap);
                // The matcher guarantees a numeric id here. The non-negative check keeps a -1 from
                // parseId out of the WHERE clause.
                long id = ContentUris.parseId(uri);
                if (id >= 0) {
                    qb.appendWhere("_id=" + id);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Setting the notification URI ties the cursor to the notifyChange calls made by insert,
        // update and delete.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        AccountAuthenticator.checkCallerClover(getContext());

        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case CASHEVENT:
                db.beginTransaction();
                try {
                    count = db.update("cashevent", values, where, whereArgs);
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
                break;
            case CASHEVENT_ID:
                long id = ContentUris.parseId(uri);
                // The id and the caller's clause are joined the same way as in delete. For
                // example, id 3 with where "note IS NULL" becomes "_id=3 AND (note IS NULL)".
                String finalWhere = "_id=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                db.beginTransaction();
                try {
                    count = db.update("cashevent", values, finalWhere, whereArgs);
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers hear about the update only when rows actually changed, and on the incoming
        // URI.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        return count;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Missing extras throw, but a Bundle without "account" or "cashEvent" returns null
        // instead.
        if (extras == null) {
            throw new IllegalArgumentException("null extras");
        }
        // Needed to unparcel the SDK classes passed in the extras
        extras.setClassLoader(getContext().getClassLoader());
        Account account = extras.getParcelable("account");
        com.calvotro.sdk.v3.cash.CashEvent apiCashEvent = extras.getParcelable("cashEvent");

        if (account == null || apiCashEvent == null) {
            return null;
        }

        // Clearing the calling identity makes the nested ContentResolver queries and inserts run
        // as this process. The finally block restores the identity on every exit path, including
        // exceptions.
        final long originalToken = Binder.clearCallingIdentity();
        try {
            if (method.equals("addEntry")) {
                // When the cash log is not installed, nothing is recorded, yet the caller still
                // receives success true.
                if (CashManagementHelper.isCashLogInstalled(getContext(), true)) {
                    Cursor cursor = null;
                    String employeeId = null;
                    try {
                        // Only the first active employee's id is used. If no employee is active,
                        // employeeId stays null and the row is stored with no employee.
                        cursor = getContext().getContentResolver().query(MerchantsContract.Employees.contentUriWithAccount(account), new String[] { "id" }, "active=1", null, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            employeeId = cursor.getString(cursor.getColumnIndex("id"));
                        }

                        // Validation happens after the employee lookup but before anything is
                        // written, so a bad event throws without inserting a row.
                        if (!apiCashEvent.isNotNullAmountChange() || !apiCashEvent.isNotNullType()) {
                            throw new IllegalArgumentException("null amount change or type: " + apiCashEvent);
                        }

                        ContentValues values = new ContentValues();
                        values.put("type", apiCashEvent.getType().toString());
                        values.put("timestamp", System.currentTimeMillis());
                        values.put("amount_change", apiCashEvent.getAmountChange());
                        // The new total adds the change to the latest stored total. For example, a
                        // last total of 500 with an amount change of -200 stores 300. An empty
                        // table starts from 0.
                        values.put("total", getCurrentTotal(getContext(), account) + apiCashEvent.getAmountChange());
                        values.put("note", apiCashEvent.getNote());
                        values.put("employee_id", employeeId);

                        Uri uri = CashContract.CashEvent.contentUriWithAccount(account);
                        // The row goes in through the ContentResolver rather than by calling
                        // insert directly, so the result of the insert is not checked here.
                        getContext().getContentResolver().insert(uri, values);
                    }
                    finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    Bundle result = new Bundle();
                    result.putBoolean("success", true);
                    return result;
                }
                Bundle result = new Bundle();
                result.putBoolean("success", true);
                return result;
            }
            // Any method name other than "addEntry" is delegated to ContentProvider.call.
            return super.call(method, arg, extras);
        }
        finally {
            Binder.restoreCallingIdentity(originalToken);
        }
    }

    /**
     * The query passes no sort order, so the "last" row is whichever the database returns last. A
     * null cursor or an empty result gives 0.
     */
    public static long getCurrentTotal(Context context, Account account) {
        Cursor cursor = context.getContentResolver().query(CashContract.CashEvent.contentUriWithAccount(account), new String[]{ "total" }, null, null, null);
        try {
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToLast();
                return cursor.getLong(cursor.getColumnIndex("total"));
            }
        }
        finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return 0;
    }

    @Override
    @SuppressLint("NewApi")
    public void shutdown() {
        // All cached helpers are closed, but the map keeps its entries, so a later getDbHelper
        // call would return an already closed helper.
        super.shutdown();

        // Close all dbHelper
        ALog.d(this, "shutdown dbHelperMap count=%s", mDbHelperMap.size());
        for (Map.Entry<String, DatabaseHelper> entry : mDbHelperMap.entrySet()) {
            DatabaseHelper dbHelper = entry.getValue();
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }
}
