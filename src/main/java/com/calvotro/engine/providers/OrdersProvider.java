package com.calvotro.engine.providers;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.message.Orders;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.content.Schema;
import com.calvotro.content.sync.CombinedSyncTask;
import com.calvotro.content.sync.Dispatch;
import com.calvotro.content.sync.JsonContentShim;
import com.calvotro.content.sync.JsonSync;
import com.calvotro.content.sync.Mutation;
import com.calvotro.content.sync.SyncApi;
import com.calvotro.content.sync.SyncProvider;
import com.calvotro.content.sync.SyncTable;
import com.calvotro.content.sync.SyncTask;
import com.calvotro.core.SettingName;
import com.calvotro.core.api.OrderSummary;
import com.calvotro.core.api.PaymentState;
import com.calvotro.core.api.PaymentSummary;
import com.calvotro.engine.BackfillAlarmReceiver;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineApplication;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.app.AppPermissions;
import com.calvotro.engine.app.Permission;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.io.TaskIntentService;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.engine.order.BlacklistService;
import com.calvotro.engine.order.v3.OrderBinderImpl;
import com.calvotro.engine.order.v3.OrderEndpoints;
import com.calvotro.engine.sync.EngineSyncCommon;
import com.calvotro.engine.sync.HttpResponseDataImpl;
import com.calvotro.engine.sync.HttpResponseDataSync;
import com.calvotro.provider.OrdersContract;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.customers.Customer;
import com.calvotro.sdk.v3.merchant.FeatureFlagsConnector;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Payment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersProvider extends SyncProvider implements SyncApi.Factory {

    public static final String METHOD_BACKFILL = "backfill_sync";
    public static final String METHOD_IS_CORRUPTED = "isCorrupted";
    public static final String SHOULD_SYNC_BASED_ON_TOKEN = "shouldSyncBasedOnToken";
    /**
     * Appended to both orders_v3 GET routes in DISPATCH, so every query and read asks the server
     * for expanded orders, 50 per page.
     */
    public static final String ORDER_EXPAND_PARAM = "autoExpand=true&limit=50";
    /**
     * The merchant id fills the placeholder, so merchant M1 gets the legacy database file
     * "M1_orders.db".
     */
    private static final String DATABASE_NAME_FORMAT = "%s_orders.db";
    /**
     * onUpgrade gates each migration step on oldVersion being below one of the UPGRADE_ constants,
     * all of which are at most this value.
     */
    private static final int DATABASE_VERSION = 12;
    /**
     * Codes 1 to 7 are routed by sUriMatcher in query, insert, update, delete and getType.
     */
    private static final int SUMMARIES = 1;
    private static final int SUMMARIES_ID = 2;
    private static final int ORDERS = 3;
    private static final int ORDERS_ID = 4;
    private static final int BLACKLIST = 5;
    private static final int SUMMARIES_V3 = 6;
    private static final int SUMMARIES_V3_2 = 7;
    /**
     * Codes 101 to 103 are only matched by sCustomerPermissionUriMatcher, which decides whether an
     * orders_v3 query needs the stricter caller check; the query itself is still answered by the
     * superclass.
     */
    private static final int ORDERS_V3 = 101;
    private static final int ORDERS_V3_ID = 102;
    private static final int ORDERS_V3_UUID = 103;
    private static final int UPGRADE_VERSION_RESYNC_SUMMARIES = 7;
    private static final int UPGRADE_PAYMENT_IDS_IN_SUMMARIES = 8;
    private static final int UPGRADE_VERSION_ADD_IS_AUTH = 9;
    private static final int UPGRADE_VERSION_BLACKLIST = 10;
    private static final int UPGRADE_VERSION_CLEAR_SUMMARIES_AGAIN = 11;
    private static final int UPGRADE_VERSION_ADD_DEVICE_ID = 12;
    /**
     * loadSummaries drops a search whose text, with every '%' removed, is shorter than this;
     * "%ab%" becomes "ab" (2 characters) and is skipped, while "%abcd%" (4) goes to the server.
     */
    private static final int MIN_CHARS_SERVER_QUERY = 4;
    private static final int UPGRADE_VERSION_CLEAR_SUMMARIES = 5;
    private static final long INITIAL_SYNC_DAYS = 7;
    /**
     * One window length used in several places: the orders_v3 cache keeps rows by modified_time
     * for this many days, the backfill cutoff in checkAndFixBackfillTimestamps and initSyncTokens
     * is now minus this many days, and canUseV3Orders ignores backfill errors older than it.
     */
    private static final long SYNC_DAYS = 100;
    /**
     * Targets a row by order id rather than by _id; deleteByUuid uses it on the summary table and
     * deleteSummaryByUuid on the legacy summaries table.
     */
    private static final String SUMMARY_ID_WHERE_CLAUSE = "id=?";
    private static final UriMatcher sUriMatcher;
    private static final UriMatcher sCustomerPermissionUriMatcher;
    private static final long DAY_IN_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * dropCache also requires a row's local "created" time to be older than this, so an order
     * received in the last 7 days survives even when its modified_time is past the cache window.
     */
    private static final long CREATED_RETENTION = TimeUnit.DAYS.toMillis(7);
    /**
     * Gate for the searchByUuid call: 4 to 13 characters from the listed digit and letter ranges,
     * with no spaces or punctuation, so "abc" (3 characters) or "ab-12" is rejected before any
     * server call.
     */
    private static final Pattern PATTERN_UUID = Pattern
            .compile("^[0-9A-HJKMNP-TV-Za-hjkmnp-tv-z]{4,13}$");
    /**
     * Returned by purgeSummaryProjection for a legacy summaries query with no projection when
     * customer columns must be hidden; it lists the summaries columns except customer_id and
     * customer_name (and synced).
     */
    private static final String[] summariesProjectionPurgedCustomerInfo = new String[]{
            "_id",
            "amount_credited",
            "amount_paid",
            "amount_refunded",
            "created_time",
            "currency",
            "deleted",
            "device_id",
            "employee_name",
            "id",
            "is_auth",
            "last_modified",
            "note",
            "order_type",
            "payment_ids",
            "payment_state",
            "state",
            "tenders",
            "title",
            "total"
    };
    /**
     * Same role as summariesProjectionPurgedCustomerInfo, but for the summary and summary2 URIs of
     * the sync database's summary table.
     */
    private static final String[] orderSummaryProjectionPurgedCustomerInfo = new String[]{
            "_id",
            "amount_credited",
            "amount_paid",
            "amount_refunded",
            "created",
            "currency",
            "created_time",
            "device_id",
            "employee_name",
            "id",
            "is_auth",
            "employee_id",
            "note",
            "order_type",
            "payment_ids",
            "payment_state",
            "state",
            "last_fours",
            "title",
            "total",
            "modified_time",
            "tender_ids",
            "tender_labels",
    };
    /**
     * With a projection map set, SQLiteQueryBuilder rejects any requested column that is not a key
     * of the map, so each map is also the list of columns callers may ask for on its URI.
     */
    private static final HashMap<String, String> sSummaryProjectionMap;
    /**
     * Used by getDatabaseName for the sync-managed database; the first placeholder is the
     * authority with periods replaced, the second the encoded merchant id.
     */
    public static final String NSYNC_DATABASE_NAME_FORMAT = "%s-%s.db";
    public static final int NSYNC_DATABASE_VERSION = 3;
    private static final HashMap<String, String> sOrderProjectionMap;
    private static final HashMap<String, String> sBlacklistProjectionMap;
    private static final HashMap<String, String> sSummaryV3ProjectionMap;
    /**
     * The four placeholders are filled by fetchSyncData with the backfill-before, sync-token,
     * backfill-since and should-backfill keys for orders_v3.
     */
    private static final String SYNC_DATA_SELECTION = "key IN (?, ?, ?, ?)";
    /**
     * One DatabaseHelper per merchant id, created on first use by getDbHelper(Context, Merchant)
     * and kept for the life of the process; shutdown closes them but leaves them in the map.
     */
    private static HashMap<String, DatabaseHelper> sDbHelperMap = new HashMap<>();
    /**
     * Number of summary fetches in progress across threads; only syncInc and syncDec change it,
     * both synchronized on the class.
     */
    static int sSyncCount = 0;
    private static final String SYNCED = "synced";
    /**
     * Turns a server order JSON string into orders_v3 column values when the sync layer stores a
     * row.
     */
    private static final JsonContentShim ORDERS_SHIM = new JsonContentShim() {
        @Override
        public void deserialize(String json, ContentValues cv) {
            Order order = new Order(json);
            cv.put("id", order.getId());
            // "created" records when this device stored the row, not when the order was made;
            // dropCache compares it to CREATED_RETENTION.
            cv.put("created", System.currentTimeMillis());
            cv.put("json", json);
            cv.put("modified_time", order.getModifiedTime());
            // employee_id is left out of the values when the order has no employee, so the column
            // keeps whatever the insert or replace leaves there.
            if (order.isNotNullEmployee()) {
                cv.put("employee_id", order.getEmployee().getId());
            }
            cv.put("state", order.getState());
        }

        @Override
        public String serialize(ContentValues cv) {
            return "";
        }
    };

    static {
        // "#" matches a numeric last segment and is read back with ContentUris.parseId; a URI not
        // listed here is passed on to the superclass.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.calvotro.orders", "summaries", SUMMARIES);
        sUriMatcher.addURI("com.calvotro.orders", "summaries/#", SUMMARIES_ID);
        sUriMatcher.addURI("com.calvotro.orders", "orders", ORDERS);
        sUriMatcher.addURI("com.calvotro.orders", "orders/#", ORDERS_ID);
        sUriMatcher.addURI("com.calvotro.orders", "blacklist", BLACKLIST);
        // "summary" and "summary2" both read the summary table of the sync database; query shows
        // only rows with a non-null state for "summary" and every row for "summary2".
        sUriMatcher.addURI("com.calvotro.orders", "summary", SUMMARIES_V3);
        sUriMatcher.addURI("com.calvotro.orders", "summary2", SUMMARIES_V3_2);

        // Kept apart from sUriMatcher so these URIs still fall through to the superclass for their
        // data; query only uses this matcher to decide on an extra caller check.
        sCustomerPermissionUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sCustomerPermissionUriMatcher.addURI("com.calvotro.orders", "orders_v3", ORDERS_V3);
        sCustomerPermissionUriMatcher.addURI("com.calvotro.orders", "orders_v3/#", ORDERS_V3_ID);
        sCustomerPermissionUriMatcher.addURI("com.calvotro.orders", "orders_v3/u/*", ORDERS_V3_UUID);

        // Every entry maps a column to itself, so the maps act as allow-lists rather than renames.
        sSummaryProjectionMap = new HashMap<>();
        sSummaryProjectionMap.put("_id", "_id");
        sSummaryProjectionMap.put("id", "id");
        sSummaryProjectionMap.put("created_time", "created_time");
        sSummaryProjectionMap.put("last_modified", "last_modified");
        sSummaryProjectionMap.put("total", "total");
        sSummaryProjectionMap.put("amount_paid", "amount_paid");
        sSummaryProjectionMap.put("amount_refunded", "amount_refunded");
        sSummaryProjectionMap.put("amount_credited", "amount_credited");
        sSummaryProjectionMap.put("currency", "currency");
        sSummaryProjectionMap.put("customer_id", "customer_id");
        sSummaryProjectionMap.put("customer_name", "customer_name");
        sSummaryProjectionMap.put("employee_name", "employee_name");
        sSummaryProjectionMap.put("title", "title");
        sSummaryProjectionMap.put("note", "note");
        sSummaryProjectionMap.put("deleted", "deleted");
        sSummaryProjectionMap.put("state", "state");
        sSummaryProjectionMap.put("payment_state", "payment_state");
        sSummaryProjectionMap.put("tenders", "tenders");
        sSummaryProjectionMap.put("order_type", "order_type");
        sSummaryProjectionMap.put("payment_ids", "payment_ids");
        sSummaryProjectionMap.put("is_auth", "is_auth");
        sSummaryProjectionMap.put("device_id", "device_id");
        sSummaryProjectionMap.put("synced", "synced");

        sOrderProjectionMap = new HashMap<>();
        sOrderProjectionMap.put("_id", "_id");
        sOrderProjectionMap.put("id", "id");
        sOrderProjectionMap.put("created", "created");
        sOrderProjectionMap.put("json", "json");
        sOrderProjectionMap.put("modified_time", "modified_time");

        sBlacklistProjectionMap = new HashMap<>();
        sBlacklistProjectionMap.put("_id", "_id");
        sBlacklistProjectionMap.put("order_id", "order_id");
        sBlacklistProjectionMap.put("payment_id", "payment_id");
        sBlacklistProjectionMap.put("created", "created");

        sSummaryV3ProjectionMap = new HashMap<>();
        sSummaryV3ProjectionMap.put("_id", "_id");
        sSummaryV3ProjectionMap.put("id", "id");
        sSummaryV3ProjectionMap.put("created", "created");
        sSummaryV3ProjectionMap.put("created_time", "created_time");
        sSummaryV3ProjectionMap.put("modified_time", "modified_time");
        sSummaryV3ProjectionMap.put("total", "total");
        sSummaryV3ProjectionMap.put("amount_paid", "amount_paid");
        sSummaryV3ProjectionMap.put("amount_refunded", "amount_refunded");
        sSummaryV3ProjectionMap.put("amount_credited", "amount_credited");
        sSummaryV3ProjectionMap.put("payment_state", "payment_state");
        sSummaryV3ProjectionMap.put("state", "state");
        sSummaryV3ProjectionMap.put("employee_id", "employee_id");
        sSummaryV3ProjectionMap.put("customer_id", "customer_id");
        sSummaryV3ProjectionMap.put("order_type", "order_type");
        sSummaryV3ProjectionMap.put("device_id", "device_id");
        sSummaryV3ProjectionMap.put("is_auth", "is_auth");
        sSummaryV3ProjectionMap.put("currency", "currency");
        sSummaryV3ProjectionMap.put("customer_name", "customer_name");
        sSummaryV3ProjectionMap.put("employee_name", "employee_name");
        sSummaryV3ProjectionMap.put("title", "title");
        sSummaryV3ProjectionMap.put("tender_ids", "tender_ids");
        sSummaryV3ProjectionMap.put("payment_ids", "payment_ids");
        sSummaryV3ProjectionMap.put("last_fours", "last_fours");
        sSummaryV3ProjectionMap.put("tender_labels", "tender_labels");
        sSummaryV3ProjectionMap.put("note", "note");
    }

    /**
     * Copy of the application's order modified-time map taken at the start of onPerformSync;
     * isOrderModified compares current times against it to spot orders edited locally while a sync
     * was running.
     */
    private Map<String, Long> orderModifiedTimeSnapshot = null;
    /**
     * Set in onPerformSync and removed at its end, so only the syncing thread sees an account;
     * replaceByUuid returns -1 when it is missing, and JsonSync.read and deleteByUuid pass it to
     * the task-queue check.
     */
    private final ThreadLocal<Account> mSyncAccount = new ThreadLocal<>();
    /**
     * Assigned in onCreate; isFeatureEnabled uses it on every query that checks the
     * customer-permission feature flag.
     */
    private FeatureFlagsConnector mFeatureFlagConnector;

    /**
     * Resolves the merchant from the URI's query parameters: account name and type together take
     * precedence, and the token is used only when either of them is missing. A URI with none of
     * them, or one naming an unknown merchant, yields null, which callers turn into 0, null or an
     * empty result.
     */
    private static DatabaseHelper getDbHelper(Context context, Uri uri) {
        String token = uri.getQueryParameter("token");
        String accountName = uri.getQueryParameter("account_name");
        String accountType = uri.getQueryParameter("account_type");
        EngineMerchantImpl merchant = null;
        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
            merchant = MerchantFactory.getByAccount(context, new Account(accountName, accountType));
        } else if (!TextUtils.isEmpty(token)) {
            merchant = MerchantFactory.getByToken(context, token);
        }
        if (merchant == null) {
            ALog.d(OrdersProvider.class, "Invalid merchant, account name=%s, type=%s, token=%s",
                    accountName, accountType, token);
            return null;
        }
        return getDbHelper(context, merchant);
    }

    /**
     * Returns the cached helper for the merchant's id or creates one, storing it under the id. The
     * application context is passed so the cached helper, which outlives any single call, never
     * holds the caller's context. An empty merchant id yields null and nothing is cached.
     */
    private static synchronized DatabaseHelper getDbHelper(Context context, Merchant merchant) {
        String id = merchant.getId();
        if (TextUtils.isEmpty(id)) {
            ALog.d(OrdersProvider.class, "Invalid merchant %s", id);
            return null;
        }
        synchronized (sDbHelperMap) {
            DatabaseHelper dbHelper = sDbHelperMap.get(id);
            if (dbHelper == null) {
                dbHelper = new DatabaseHelper(context.getApplicationContext(),
                        String.format(Locale.US, DATABASE_NAME_FORMAT, id), merchant);
                sDbHelperMap.put(id, dbHelper);
            }
            return dbHelper;
        }
    }

    /**
     * Opens the legacy per-merchant database with the summaries, orders and blacklist tables,
     * creating or migrating it to DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Only used by onUpgrade to request a fresh summaries sync after the table is cleared.
         */
        private Merchant mMerchant;

        DatabaseHelper(Context context, String name, Merchant merchant) {
            super(context, name, null, DATABASE_VERSION);
            this.mMerchant = merchant;
        }

        /**
         * A new database gets the full current schema in one step, including the payment_ids,
         * is_auth, device_id and synced columns that onUpgrade adds one by one to older files.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // summaries table
            String sql = "CREATE TABLE IF NOT EXISTS summaries ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "id TEXT UNIQUE ON CONFLICT REPLACE,"
                    + "created_time INT,"
                    + "last_modified INT,"
                    + "total INT,"
                    + "amount_paid INT,"
                    + "amount_refunded INT,"
                    + "amount_credited INT,"
                    + "currency TEXT,"
                    + "customer_id TEXT,"
                    + "customer_name TEXT,"
                    + "employee_name TEXT,"
                    + "title TEXT,"
                    + "note TEXT,"
                    + "deleted INT DEFAULT 0,"
                    + "state TEXT,"
                    + "payment_state TEXT,"
                    + "tenders TEXT,"
                    + "order_type TEXT,"
                    + "payment_ids TEXT,"
                    + "is_auth INT DEFAULT 0,"
                    + "device_id VARCHAR(36) DEFAULT NULL,"
                    + "synced INT DEFAULT 0"
                    + ");";
            db.execSQL(sql);
            // orders table
            sql = "CREATE TABLE IF NOT EXISTS orders ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "id TEXT UNIQUE ON CONFLICT REPLACE,"
                    + "created INT,"
                    + "json TEXT"
                    + ");";
            db.execSQL(sql);
            OrdersProvider.createBlacklist(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Steps run in order and each is gated on oldVersion alone, so one upgrade can apply
            // several; from version 9 it clears summaries and requests a resync (9 < 11), skips
            // payment_ids (9 >= 8) and is_auth (9 >= 9), recreates the blacklist (9 < 10) and adds
            // device_id (9 < 12).
            ALog.w(this, "Upgrading database from version %d to %d, which will blow away cache", oldVersion, newVersion);
            // blow away cache
            if (oldVersion < 2) {
                OrdersProvider.eraseCache(db);
            }
            // clear summaries and request a resync of them
            if (oldVersion < UPGRADE_VERSION_CLEAR_SUMMARIES_AGAIN) {
                // Existing rows are deleted rather than converted, and the merchant is asked to
                // refill them from the server.
                OrdersProvider.clearSummaries(db);
                OrdersProvider.requestSyncSummaries(mMerchant);
            }
            if (oldVersion < UPGRADE_PAYMENT_IDS_IN_SUMMARIES) {
                // A failed ALTER is only logged, so the remaining steps still run and the database
                // still reaches the new version.
                try {
                    String sql = "ALTER TABLE summaries ADD COLUMN payment_ids TEXT";
                    db.execSQL(sql);
                } catch (Exception e) {
                    ALog.e(this, e, "failed to alter table %s and add column %s", "summaries", "payment_ids");
                }
            }
            if (oldVersion < UPGRADE_VERSION_ADD_IS_AUTH) {
                try {
                    String sql = "ALTER TABLE summaries ADD COLUMN is_auth INT DEFAULT 0";
                    db.execSQL(sql);
                } catch (Exception e) {
                    ALog.e(this, e, "failed to alter table %s and add column %s", "summaries", "is_auth");
                }
            }
            if (oldVersion < UPGRADE_VERSION_BLACKLIST) {
                OrdersProvider.createBlacklist(db);
            }
            // Holds for every upgrade, since newVersion is DATABASE_VERSION; the try/catch absorbs
            // the error when the column already exists.
            if (oldVersion < DATABASE_VERSION) {
                try {
                    String sql = "ALTER TABLE summaries ADD COLUMN device_id VARCHAR(36) DEFAULT NULL";
                    ALog.i(this, "Applying orders database migration for version %s: \"%s\"", DATABASE_VERSION, sql);
                    db.execSQL(sql);
                } catch (Exception e) {
                    ALog.e(this, e, "failed to alter table %s and add column %s", "summaries", "device_id");
                }
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper's default downgrade throws; reusing onUpgrade instead means that
            // with oldVersion above 12 none of the gated steps run and the schema is kept as it
            // is.
            onUpgrade(db, oldVersion, newVersion);
        }

    }

    /**
     * Dropping first discards every blacklist row whenever this runs. The unique pair with ON
     * CONFLICT REPLACE means inserting the same order and payment again replaces the old row,
     * refreshing its created time.
     */
    private static void createBlacklist(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS blacklist";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS blacklist ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "order_id TEXT ,"
                + "payment_id TEXT ,"
                + "created INT,"
                + "UNIQUE ( order_id, payment_id ) ON CONFLICT REPLACE "
                + ");";
        db.execSQL(sql);
    }

    /**
     * Drops and recreates the orders table, discarding every cached order row.
     */
    private static void eraseCache(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS orders";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS orders ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT UNIQUE ON CONFLICT REPLACE,"
                + "created INT,"
                + "json TEXT"
                + ");";
        db.execSQL(sql);
    }

    private static void clearSummaries(SQLiteDatabase db) {
        db.delete("summaries", null, null);
    }

    /**
     * Sets the synced flag on every summaries row at once; doSyncSummaries and doLoadSummaries
     * only look at rows with synced=1.
     */
    private static void setSummariesSynced(SQLiteDatabase db, boolean synced) {
        ContentValues values = new ContentValues();
        values.put(SYNCED, synced ? 1 : 0);
        db.update("summaries", values, null, null);
    }

    /**
     * Builds the request bundle that onUpgrade hands to the merchant after clearing summaries.
     */
    private static void requestSyncSummaries(Merchant merchant) {
        Bundle extras = new Bundle();
        extras.putInt("type", 2);
        extras.putInt("instruction", 2);
        merchant.request(extras);
    }

    /**
     * Caller check runs before any matching. Legacy tables are deleted inside a transaction; the
     * summary URI deletes from the sync database instead.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        AccountAuthenticator.checkCallerEngine(getContext());
        int uriType = sUriMatcher.match(uri);
        if (uriType == UriMatcher.NO_MATCH) {
            return super.delete(uri, selection, selectionArgs);
        }
        // Even the summary case, which writes to the sync database, needs the URI to resolve to a
        // merchant here, otherwise 0 is returned with nothing deleted.
        DatabaseHelper dbHelper = getDbHelper(getContext(), uri);
        if (dbHelper == null) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriType) {
            case SUMMARIES:
                db.beginTransaction();
                try {
                    count = db.delete("summaries", selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case SUMMARIES_ID:
                // The path id is combined with any selection; "summaries/42" with selection
                // "deleted=1" becomes "_id=42 AND (deleted=1)".
                long summaryId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.delete("summaries",
                            "_id=" + summaryId
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                                    + ')' : ""), selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case ORDERS:
                db.beginTransaction();
                try {
                    count = db.delete("orders", selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case ORDERS_ID:
                long orderId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.delete("orders",
                            "_id=" + orderId
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                                    + ')' : ""), selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case BLACKLIST:
                db.beginTransaction();
                try {
                    count = db.delete("blacklist", selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case SUMMARIES_V3:
                // "summary2" reads the same table, so its observers are notified as well; the
                // general notify below covers the URI that was called.
                count = getOpenHelper(uri).getWritableDatabase().delete("summary", selection, selectionArgs);
                if (count > 0) {
                    Uri summary2Uri = uri.buildUpon().path("summary2").build();
                    getContext().getContentResolver().notifyChange(summary2Uri, null);
                }
                break;
            default:
                break;
        }
        // Observers are only notified when a row was actually removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int uriType = sUriMatcher.match(uri);
        if (uriType == UriMatcher.NO_MATCH) {
            return super.getType(uri);
        }
        switch (uriType) {
            case SUMMARIES:
                return "vnd.android.cursor.dir/summary";
            case SUMMARIES_ID:
                return "vnd.android.cursor.item/summary";
            case ORDERS:
                return "vnd.android.cursor.dir/order";
            case ORDERS_ID:
                return "vnd.android.cursor.item/order";
            case BLACKLIST:
                return "vnd.android.cursor.dir/blacklist";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        AccountAuthenticator.checkCallerEngine(getContext());
        Uri resultUri = null;
        int uriType = sUriMatcher.match(uri);
        if (uriType == UriMatcher.NO_MATCH) {
            if (uri.getLastPathSegment().equals("sync")) {
                final String dbName = uri.getAuthority();
                final Account account = getAccount(uri);
                performSync(dbName, account, false /* isLocalChange */);
                return null;
            } else if (uri.getLastPathSegment().equals("async")) {
                final String dbName = uri.getAuthority();
                final Account account = getAccount(uri);
                requestSync(dbName, account, false /* isLocalChange */);
                return null;
            }
            return super.insert(uri, values);
        }
        DatabaseHelper dbHelper = getDbHelper(getContext(), uri);
        if (dbHelper == null) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;
        switch (uriType) {
            case SUMMARIES_ID:
            case ORDERS_ID:
                throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
            // On a corrupt, full or unreadable database the file is deleted and the exception
            // still rethrown, so the caller fails now and the database is created again on a later
            // open.
            case SUMMARIES:
                db.beginTransaction();
                try {
                    id = db.insertOrThrow("summaries", null, values);
                    db.setTransactionSuccessful();
                } catch (RuntimeException cause) {
                    // The transaction is closed in the catch so the file can be deleted; any error
                    // from closing it is swallowed so the original cause is what gets thrown.
                    try {
                        db.endTransaction();
                    } catch (RuntimeException ignored) {
                    }
                    // delete the database file when it is corrupt, full or unreadable
                    if (cause instanceof SQLiteDatabaseCorruptException
                            || cause instanceof SQLiteFullException
                            || cause instanceof SQLiteDiskIOException) {
                        File file = new File(db.getPath());
                        ALog.e(this, cause, "order summary insert failed, deleting database file: %s, size: %d", file, file.length());
                        SQLiteDatabase.deleteDatabase(file);
                    }
                    throw cause;
                } finally {
                    // Commit can fail too; the same three exception types delete the file and the
                    // error is rethrown.
                    try {
                        db.endTransaction();
                    } catch (RuntimeException cause) {
                        if (cause instanceof SQLiteDatabaseCorruptException
                                || cause instanceof SQLiteFullException
                                || cause instanceof SQLiteDiskIOException) {
                            File file = new File(db.getPath());
                            ALog.e(this, cause, "order summary insert failed, deleting database file: %s, size: %d", file, file.length());
                            SQLiteDatabase.deleteDatabase(file);
                        }
                        throw cause;
                    }
                }
                // insertOrThrow returns the new row id, so a positive id means the row was written
                // and can be reported as a content URI.
                if (id > 0) {
                    resultUri = ContentUris.withAppendedId(OrdersContract.Summaries.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                }
                break;
            case ORDERS:
                db.beginTransaction();
                try {
                    id = db.insertOrThrow("orders", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (id > 0) {
                    resultUri = ContentUris.withAppendedId(OrdersContract.Orders.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                }
                break;
            case BLACKLIST:
                db.beginTransaction();
                try {
                    id = db.insertOrThrow("blacklist", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (id > 0) {
                    resultUri = ContentUris.withAppendedId(OrdersContract.Blacklist.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                }
                break;
            case SUMMARIES_V3:
                // replaceOrThrow lets the same order id be written again without a conflict error;
                // both summary URIs are notified with the row id appended.
                id = getOpenHelper(uri).getWritableDatabase().replaceOrThrow("summary", null, values);
                if (id > 0) {
                    resultUri = ContentUris.withAppendedId(OrdersContract.OrderSummary.CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(resultUri, null);

                    uri = ContentUris.withAppendedId(OrdersContract.OrderSummary.CONTENT_URI_2, id);
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
        // A matched case that produced no row URI ends in SQLException, so insert never returns
        // null for a matched URI once a helper was found.
        if (resultUri == null) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return resultUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // ORDERS_R is required for every query, matched or not.
        AppPermissions.instance(getContext()).checkAllowed(Permission.ORDERS_R);

        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            // For an orders_v3 URI, and only when the feature flag is on, the stricter caller
            // check runs before the superclass answers.
            if (isGdprCustomerChangesEnabled() && isOrdersV3Uri(uri)) {
                // only allows certain clover apps and system apps to receive customer info from ordersv3
                AccountAuthenticator.checkCallerCloverOrSystem(getContext());
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        DatabaseHelper dbHelper = getDbHelper(getContext(), uri);
        if (dbHelper == null) {
            return null;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (match) {
            // deleted=0 hides rows marked deleted; the flag is written by update when a server
            // summary reports isDeleted.
            case SUMMARIES:
                qb.setTables("summaries");
                qb.setProjectionMap(sSummaryProjectionMap);
                qb.appendWhere("deleted=0");
                projection = purgeSummaryProjection(match, projection);
                break;
            case SUMMARIES_ID:
                qb.setTables("summaries");
                qb.setProjectionMap(sSummaryProjectionMap);
                qb.appendWhere("deleted=0");
                projection = purgeSummaryProjection(match, projection);
                long summaryId = ContentUris.parseId(uri);
                // The guard skips the id filter when parseId returns -1 for a path with no last
                // segment; it is joined with " AND " because deleted=0 is already in the WHERE
                // clause.
                if (summaryId >= 0) {
                    qb.appendWhere(" AND _id=" + summaryId);
                }
                break;
            case ORDERS:
                if (isGdprCustomerChangesEnabled()) {
                    AccountAuthenticator.checkCallerCloverOrSystem(getContext());
                }
                qb.setTables("orders");
                qb.setProjectionMap(sOrderProjectionMap);
                break;
            case ORDERS_ID:
                if (isGdprCustomerChangesEnabled()) {
                    AccountAuthenticator.checkCallerCloverOrSystem(getContext());
                }
                qb.setTables("orders");
                qb.setProjectionMap(sOrderProjectionMap);
                long orderId = ContentUris.parseId(uri);
                if (orderId >= 0) {
                    // No AND here: this is the first WHERE term for the orders table.
                    qb.appendWhere("_id=" + orderId);
                }
                break;
            case BLACKLIST:
                qb.setTables("blacklist");
                qb.setProjectionMap(sBlacklistProjectionMap);
                break;
            case SUMMARIES_V3:
                qb.setTables("summary");
                // Rows whose state is null appear only through summary2.
                qb.appendWhere("state IS NOT NULL");
                qb.setProjectionMap(sSummaryV3ProjectionMap);
                projection = purgeSummaryProjection(match, projection);
                break;
            case SUMMARIES_V3_2:
                qb.setTables("summary");
                qb.setProjectionMap(sSummaryV3ProjectionMap);
                projection = purgeSummaryProjection(match, projection);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
        // Summary URIs read the sync-managed database; the legacy tables are read through the
        // writable handle of the merchant's helper.
        SQLiteDatabase db = match == SUMMARIES_V3 || match == SUMMARIES_V3_2 ? getOpenHelper(uri).getReadableDatabase() : dbHelper.getWritableDatabase();
        Cursor result = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor is tied to the requested URI, which is why the write paths notify both
        // summary and summary2 when the summary table changes.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        ALog.d(this, "query: cursor count=%d, uri=%s, pkg=%s", result.getCount(), uri, AccountAuthenticator.getCallerPackageName(getContext()));
        return result;
    }

    /**
     * Only used by query to decide whether an unmatched orders_v3 URI needs the extra caller
     * check; the result is also logged.
     */
    private boolean isOrdersV3Uri(Uri uri) {
        int match = sCustomerPermissionUriMatcher.match(uri);
        Log.i("OrdersV3Check", "orders v3 uri match is " + String.valueOf((match == ORDERS_V3 || match == ORDERS_V3_ID || match == ORDERS_V3_UUID)));
        return match == ORDERS_V3 || match == ORDERS_V3_ID || match == ORDERS_V3_UUID;
    }

    private boolean isGdprCustomerChangesEnabled() {
        return isFeatureEnabled(SettingName.FIELD_LEVEL_CUSTOMERS_PERMISSIONS_ENABLED);
    }

    /**
     * Fetches flags synchronously on each check; a failure is logged and isFeatureEnabled still
     * asks the connector for the flag.
     */
    private void ensureFeatureFlags() {
        try {
            mFeatureFlagConnector.blockingFetchFeatureFlags();
        } catch (Exception ex) {
            ALog.w(this, ex, "Failed fetching feature flags");
        }
    }

    /**
     * The enum constant's name is the flag key passed to the connector.
     */
    private boolean isFeatureEnabled(Enum<?> feature) {
        ensureFeatureFlags();
        return mFeatureFlagConnector.isFeatureFlagEnabled(feature.name());
    }

    /**
     * Only acts when the customer-permission flag is on and the caller lacks CUSTOMERS_R;
     * otherwise the projection comes back unchanged. A null projection becomes the fixed list for
     * the table, and an explicit one loses customer_name and customer_id, so
     * ["id","customer_name","total"] becomes ["id","total"] with a warning logged for the dropped
     * column.
     */
    private String[] purgeSummaryProjection(int uriMatch, String[] projection) {
        if (isGdprCustomerChangesEnabled() && !AppPermissions.instance(getContext()).isAllowed(Permission.CUSTOMERS_R)) {
            // Store the url specific customer info columns in `purgedProjection`,
            // and store customer info column names in `purged`
            String[] purgedProjection;
            Set<String> purged = new HashSet<>(2);
            switch (uriMatch) {
                case SUMMARIES:
                case SUMMARIES_V3:
                case SUMMARIES_V3_2:
                    purgedProjection = uriMatch == SUMMARIES ? summariesProjectionPurgedCustomerInfo : orderSummaryProjectionPurgedCustomerInfo;
                    purged.add("customer_name");
                    purged.add("customer_id");
                    break;
                default:
                    // query only passes the three summary codes here, so this branch is reached
                    // only if another code is added to those calls.
                    throw new IllegalArgumentException(String.format("uri match %d not supported", uriMatch));
            }

            // if a normal uri query (no projection specified), returns a purged projection
            // otherwise loops through user-entered projections and extracts non-customer info columns.
            if (projection == null) {
                return purgedProjection;
            }
            List<String> filteredProjection = new ArrayList<>(projection.length);
            for (String column : projection) {
                if (!purged.contains(column)) {
                    filteredProjection.add(column);
                } else {
                    Log.w(OrdersProvider.class.getSimpleName(), String.format("CUSTOMERS_R permission is required to read column %s", column));
                }
            }
            return filteredProjection.toArray(new String[0]);
        }
        return projection;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Every method below passes this caller check first; backfill_sync also requires the
        // engine check.
        AccountAuthenticator.checkCallerClover(getContext()); // only allow clover apps to call this
        if (method.equals(METHOD_IS_CORRUPTED)) {
            Bundle res = new Bundle();
            res.putBoolean("result", false);
            Account account = extras.getParcelable("account");
            DatabaseHelper dbHelper = getDbHelper(getContext(), MerchantFactory.getByAccount(getContext(), account));
            if (dbHelper == null) {
                return res;
            }
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = null;
            try {
                // getCount forces the query to run over the whole table, so corruption surfaces
                // here as SQLiteDatabaseCorruptException and turns the result to true; any other
                // exception is printed and the result stays false.
                cursor = db.rawQuery("select count(*) from summaries group by id", null);
                if (cursor != null) {
                    cursor.getCount();
                }
            } catch (SQLiteDatabaseCorruptException e) {
                ALog.e(this, e, "summaries table is corrupted");
                res.putBoolean("result", true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return res;
        } else if (method.equals("populateSummariesForOrders")) {
            ArrayList<String> orderIds = extras.getStringArrayList("orderIds");
            Account account = extras.getParcelable("account");
            return populateSummariesForOrders(account, orderIds);
        } else if (method.equals(SHOULD_SYNC_BASED_ON_TOKEN)) {
            Account account = extras.getParcelable("account");
            boolean shouldSync = shouldSyncBasedOnToken(arg, account, extras);
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", shouldSync);
            return bundle;
        } else if (method.equals("canUseV3Orders")) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("canUseV3Orders", canUseV3Orders());
            return bundle;
        } else if (method.equals(METHOD_BACKFILL)) {
            // trigger a sync of the orders_v3 table from outside, enables the backfilling
            AccountAuthenticator.checkCallerEngine(getContext());

            Bundle syncExtras = new Bundle();
            syncExtras.putBoolean("syncTaskIsBackfill", true);
            syncExtras.putLong("debugCallTime", System.currentTimeMillis());
            syncExtras.putParcelable("account", CloverAccount.getAccount(getContext()));

            // Clearing the calling identity makes the superclass's sync run as this process, not
            // as the calling app.
            long uid = Binder.clearCallingIdentity();

            Bundle retVal = super.call("sync", "com.calvotro.orders", syncExtras);

            Binder.restoreCallingIdentity(uid);

            return retVal;
        } else if (method.equals("searchByUuid")) {
            Bundle retVal = new Bundle();
            String query = extras.getString("query", "");

            if (TextUtils.isEmpty(query) || !PATTERN_UUID.matcher(query).matches()) {
                ALog.d(this, "query {%s} is empty, too short, or invalid; will not search on server", query);
                return retVal;
            }

            long uid = Binder.clearCallingIdentity();

            Account account = CloverAccount.getAccount(getContext());
            // Results are written into the order cache; the three notifications then make
            // observers of orders_v3 and both summary URIs requery.
            fetchOrdersByUuid(account, query);

            // notify listeners that something new is here
            notifyChange(OrdersContract.OrdersV3.contentUriWithAccount(account), false);
            notifyChange(OrdersContract.OrderSummary.contentUriWithAccount(account), false);
            notifyChange(OrdersContract.OrderSummary.contentUriWithAccount2(account), false);

            Binder.restoreCallingIdentity(uid);

            return retVal;
        } else if (method.equals("getSyncTokens")) {
            return fetchSyncData();
        }

        // Any other method goes to the superclass with the caller's identity cleared.
        long callingId = Binder.clearCallingIdentity();
        Bundle bundle = super.call(method, arg, extras);
        Binder.restoreCallingIdentity(callingId);
        return bundle;
    }

    /**
     * Compares the server's token with the device token of the first view in the sync task's
     * schema. With a device token of 1700, a server token of 1500 gives false; a server token of 0
     * or absent, or no device token, gives true. The device token is parsed as a long.
     */
    private boolean shouldSyncBasedOnToken(String authority, Account account, Bundle extras) {
        Schema schema = getSchema(authority);
        SQLiteDatabase db = getOpenHelper(schema, account).getWritableDatabase();
        SyncTask syncTask = getSyncTask(authority).init(getContext(), schema, db, null, null);
        SyncTable syncTable = (SyncTable) syncTask.getSchema().getViews().get(0);
        Long serverToken = extras != null ? extras.getLong("serverToken") : 0;
        String deviceToken = syncTask.getSyncToken(syncTable);
        // No sync is needed when the server token is older than the device token
        if (deviceToken != null && serverToken > 0 && serverToken < Long.parseLong(deviceToken)) {
            String logStr = String.format(Locale.US, "No need to sync, device sync token: %s, server sync token: %s", deviceToken, serverToken);
            Log.d(TAG, logStr);
            return false;
        }
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Same routing as delete; the blacklist and summary2 URIs have no update case here and
        // throw.
        AccountAuthenticator.checkCallerEngine(getContext());
        int uriType = sUriMatcher.match(uri);
        if (uriType == UriMatcher.NO_MATCH) {
            return super.update(uri, values, selection, selectionArgs);
        }
        DatabaseHelper dbHelper = getDbHelper(getContext(), uri);
        if (dbHelper == null) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriType) {
            case SUMMARIES:
                db.beginTransaction();
                try {
                    count = db.update("summaries", values, selection,
                            selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case SUMMARIES_ID:
                long summaryId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.update("summaries", values,
                            "_id=" + summaryId
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                                    + ')' : ""), selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case ORDERS:
                db.beginTransaction();
                try {
                    count = db.update("orders", values, selection,
                            selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case ORDERS_ID:
                long orderId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.update("orders", values,
                            "_id=" + orderId
                                    + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                                    + ')' : ""), selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case SUMMARIES_V3:
                // Updates go to the sync database, and summary2 observers are notified since they
                // read the same table.
                count = getOpenHelper(uri).getWritableDatabase().update("summary", values, selection, selectionArgs);
                if (count > 0) {
                    Uri summary2Uri = uri.buildUpon().path("summary2").build();
                    getContext().getContentResolver().notifyChange(summary2Uri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        ALog.d(this, "shutdown dbHelperMap count=%s", sDbHelperMap.size());
        for (Map.Entry<String, DatabaseHelper> entry : sDbHelperMap.entrySet()) {
            DatabaseHelper helper = entry.getValue();
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * Only the move from 0 to 1 broadcasts isUpdating=true, so overlapping fetches announce the
     * start once.
     */
    private static synchronized void syncInc(Context context) {
        ALog.d(OrdersProvider.class, "inc sSyncCount=%s", sSyncCount);
        sSyncCount++;
        if (sSyncCount == 1) {
            Intent intent = new Intent("com.calvotro.intent.action.ORDER_ACTION");
            intent.putExtra("isUpdating", true);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Only the move from 1 to 0 broadcasts isUpdating=false; with two overlapping fetches the
     * count goes 1, 2, 1, 0 and the broadcasts are true at the first step and false at the last. A
     * decrement at 0 is ignored.
     */
    private static synchronized void syncDec(Context context) {
        ALog.d(OrdersProvider.class, "dec sSyncCount=%s", sSyncCount);
        if (sSyncCount > 0) {
            sSyncCount--;
            if (sSyncCount == 0) {
                Intent intent = new Intent("com.calvotro.intent.action.ORDER_ACTION");
                intent.putExtra("isUpdating", false);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * try/finally keeps syncInc and syncDec paired even when the fetch throws, so the counter
     * cannot stay raised.
     */
    public static void syncSummaries(Context context, Merchant merchant) {
        if (merchant == null) {
            return;
        }
        try {
            syncInc(context);
            doSyncSummaries(context, merchant);
        } finally {
            syncDec(context);
        }
    }

    /**
     * A search text of fewer than MIN_CHARS_SERVER_QUERY characters, ignoring '%', returns without
     * contacting the server; an empty query always goes ahead.
     */
    public static void loadSummaries(Context context, Merchant merchant, String query) {
        if (merchant == null) {
            return;
        }
        if (!TextUtils.isEmpty(query) && query.replaceAll("%", "").length() < MIN_CHARS_SERVER_QUERY) {
            return;
        }

        try {
            syncInc(context);
            doLoadSummaries(context, merchant, query);
        } finally {
            syncDec(context);
        }
    }

    /**
     * Pulls newer summaries in up to 4 pages. Each page asks for orders modified since the newest
     * synced last_modified; because update marks the new rows synced, the next page starts after
     * them. The loop stops early on a null or empty page.
     */
    private static void doSyncSummaries(Context context, Merchant merchant) {
        DatabaseHelper dbHelper = getDbHelper(context, merchant);
        if (dbHelper == null) {
            return;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("summaries");
        qb.setProjectionMap(sSummaryProjectionMap);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int maxNum = 4;
        while (maxNum > 0) {
            String mostRecent = null;
            String selection = SYNCED + "=1";
            // Newest synced row first, limit 1, so mostRecent is the largest synced last_modified
            // or null on an empty table.
            Cursor cursor = qb.query(db, new String[]{"last_modified"},
                    selection, null, null, null, "last_modified DESC",
                    "1");
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int lastModifiedIndex = cursor.getColumnIndex(
                                "last_modified");
                        mostRecent = cursor.getString(lastModifiedIndex);
                    }
                } finally {
                    cursor.close();
                }
            }
            // The request's non-null public fields become query parameters through toQueryString;
            // null ones are left out of the URL.
            Orders.OrdersRequest request = new Orders.OrdersRequest(mostRecent, null, null);
            Orders orders = getOrders(context, dbHelper, merchant.getToken(), request, true);
            if (orders == null || orders.orders == null || orders.orders.size() == 0) {
                break;
            }
            maxNum--;
        }
    }

    /**
     * Pages backward from the oldest synced last_modified. With a search query the results are
     * stored but not marked synced, so search results never move the sync cursors used here and in
     * doSyncSummaries.
     */
    private static void doLoadSummaries(Context context, Merchant merchant, String query) {
        DatabaseHelper dbHelper = getDbHelper(context, merchant);
        if (dbHelper == null) {
            return;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("summaries");
        qb.setProjectionMap(sSummaryProjectionMap);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = SYNCED + "=1";
        String leastRecent = null;
        Cursor cursor = qb.query(db, new String[]{"last_modified"},
                selection, null, null, null, "last_modified ASC", "1");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int lastModifiedIndex = cursor.getColumnIndex(
                            "last_modified");
                    leastRecent = cursor.getString(lastModifiedIndex);
                }
            } finally {
                cursor.close();
            }
        }

        Orders.OrdersRequest request = new Orders.OrdersRequest(null, leastRecent, query);
        getOrders(context, dbHelper, merchant.getToken(), request, TextUtils.isEmpty(query));
    }

    /**
     * Fetches a /v2/orders page and stores it. The keys from TaskIntentService.getKeys are order
     * ids that update skips as having local changes. Any exception is printed and replaced by a
     * new Orders object, so callers get null only when the HTTP client returns null.
     */
    private static Orders getOrders(Context context, DatabaseHelper dbHelper, String token, Orders.OrdersRequest request, boolean processResult) {
        DeviceService deviceService = DeviceService.getDeviceService(context);
        String url = deviceService.buildUrl(addQueryString("/v2/orders", request));
        Set<String> keys = TaskIntentService.getKeys(context, token, 1);
        Orders orders;
        try {
            orders = CloverOkHttpClient.instance(context).get(url, Orders.class, token);
            if (orders != null) {
                OrdersProvider.update(context, dbHelper, keys, orders, processResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
            orders = new Orders();
        }
        return orders;
    }

    /**
     * Writes each returned summary as a legacy row inside one transaction and notifies observers
     * once after it ends. Since id is UNIQUE ON CONFLICT REPLACE, an existing row is replaced
     * whole: columns not put here fall back to their defaults (deleted 0, synced 0) and the row
     * gets a new _id.
     */
    private static void update(Context context, DatabaseHelper dbHelper, Set<String> keys, Orders orders, boolean synced) {
        if (orders == null) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Integer numOrders = orders.orders != null ? orders.orders.size() : null;
        ALog.d(OrdersProvider.class, "/orders responded %s", numOrders);
        if (orders.orders != null && orders.orders.size() > 0) {
            ContentValues values = new ContentValues();
            db.beginTransaction();
            try {
                for (OrderSummary summary : orders.orders) {
                    // Orders with pending local changes keep their local row rather than being
                    // overwritten by server data.
                    if (keys != null && keys.contains(summary.id)) {
                        ALog.d(OrdersProvider.class, "order %s has local changes", summary.id);
                        continue;
                    }
                    // The same ContentValues is reused, so it is cleared to keep one order's
                    // optional columns from leaking into the next.
                    values.clear();
                    values.put("id", summary.id);
                    values.put("order_type", summary.orderType);
                    values.put("created_time", summary.timestamp);
                    values.put("last_modified", summary.modified);
                    values.put("total", summary.total);
                    values.put("amount_paid", summary.paid);
                    values.put("amount_refunded", summary.refunded);
                    values.put("amount_credited", summary.credited);
                    if (summary.currency != null) {
                        values.put("currency", summary.currency);
                    }
                    if (summary.employeeName != null) {
                        values.put("employee_name", summary.employeeName);
                    }
                    if (summary.title != null) {
                        values.put("title", summary.title);
                    }
                    if (summary.note != null) {
                        values.put("note", summary.note);
                    }
                    if (summary.isDeleted) {
                        values.put("deleted", 1);
                    }
                    if (summary.state != null) {
                        values.put("state", summary.state);
                    }
                    if (summary.paymentState != null) {
                        values.put("payment_state", summary.paymentState.name());
                    }
                    if (summary.customer != null) {
                        if (!TextUtils.isEmpty(summary.customer.id)) {
                            values.put("customer_id", summary.customer.id);
                        }
                        // First and last names are joined with one space when both are present;
                        // "Ann" and "Lee" give "Ann Lee", and a last name alone gives "Lee". An
                        // empty result writes no customer_name.
                        StringBuilder builder = new StringBuilder();
                        if (!TextUtils.isEmpty(summary.customer.firstName)) {
                            builder.append(summary.customer.firstName);
                        }
                        if (!TextUtils.isEmpty(summary.customer.lastName)) {
                            if (builder.length() > 0) {
                                builder.append(" ");
                            }
                            builder.append(summary.customer.lastName);
                        }
                        if (builder.length() > 0) {
                            values.put("customer_name", builder.toString());
                        }
                    }
                    // Tender labels are comma separated, while payment ids are each wrapped in
                    // parentheses with no separator, so two payments give "(P1)(P2)" and a pattern
                    // such as "%(P1)%" matches only that exact id.
                    if (summary.paymentSummary != null) {
                        StringBuilder cardTypes = new StringBuilder();
                        StringBuilder paymentIds = new StringBuilder();
                        for (PaymentSummary paymentSummary : summary.paymentSummary) {
                            if (cardTypes.length() > 0) {
                                cardTypes.append(", ");
                            }
                            cardTypes.append(paymentSummary.merchantTenderLabel);
                            paymentIds.append("(");
                            paymentIds.append(paymentSummary.id);
                            paymentIds.append(")");
                        }
                        values.put("tenders", cardTypes.toString());
                        values.put("payment_ids", paymentIds.toString());
                    }
                    // Only a true flag is written; otherwise the column takes its default of 0 on
                    // the replacing insert.
                    if (summary.isAuth) {
                        values.put("is_auth", (Integer) 1);
                    }
                    if (summary.deviceId != null) {
                        values.put("device_id", summary.deviceId);
                    }
                    // synced=1 marks rows that doSyncSummaries and doLoadSummaries use as paging
                    // anchors; search results come in with synced false and get the default 0.
                    if (synced) {
                        values.put(SYNCED, 1);
                    }
                    db.insert("summaries", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // notify listeners that orders are updated
            ALog.d(OrdersProvider.class, "/orders notify %s", OrdersContract.Summaries.CONTENT_URI);
            // Notifies the base summaries URI once for the whole batch, and only when the response
            // held at least one order.
            context.getContentResolver().notifyChange(OrdersContract.Summaries.CONTENT_URI, null);
        }
    }

    /**
     * Adds "?" and the query string only when there is at least one parameter.
     */
    private static String addQueryString(String url, Object params) {
        String qs = toQueryString(params);
        if (qs != null && qs.length() > 0) {
            return url + '?' + qs;
        }
        return url;
    }

    /**
     * Reads every public field through reflection and emits each non-null one as an encoded
     * name=value pair followed by '&'; a field named pageSize with value 50 gives "page_size=50&".
     * The trailing '&' stays in the URL.
     */
    private static String toQueryString(Object obj) {
        StringBuilder sb = new StringBuilder();
        for (Field field : obj.getClass().getFields()) {
            try {
                Object value = field.get(obj);
                if (value != null) {
                    sb.append(Uri.encode(camelcaseToUnderscore(field.getName())));
                    sb.append('=');
                    sb.append(Uri.encode(value.toString()));
                    sb.append('&');
                }
            } catch (IllegalAccessException e) {
                if (LogConfig.DEBUG) {
                    ALog.w(OrdersProvider.class, "IllegalAccessException inToQueryString");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Puts an underscore before each uppercase letter or digit and lowercases it, so
     * "lastModified2" becomes "last_modified_2".
     */
    private static String camelcaseToUnderscore(String str) {
        StringBuilder sb = new StringBuilder();
        char[] chars = str.toCharArray();
        for (char c : chars) {
            if (!Character.isUpperCase(c) && !Character.isDigit(c)) {
                sb.append(c);
            } else {
                sb.append('_');
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    @Override
    public Account getAccount(Uri uri) {
        // An account that does not belong to a known merchant is rejected, so insert's sync and
        // async paths fail for it.
        Account account = super.getAccount(uri);
        if (MerchantFactory.getByAccount(getContext(), account) == null) {
            throw new IllegalArgumentException("invalid merchant account");
        }
        return account;
    }

    /**
     * For example, authority com.calvotro.orders and merchant M1 give "com_calvotro_orders-M1.db".
     */
    @Override
    public String getDatabaseName(String authority, Account account) {
        Merchant merchant = MerchantFactory.getByAccount(getContext(), account);
        // The merchant id is URI-encoded before it becomes part of the file name.
        return String.format(Locale.US, NSYNC_DATABASE_NAME_FORMAT,
                authority.replace('.', '_'), Uri.encode(merchant.getId()));
    }

    @Override
    public SyncApi getSyncApi(Context context, Account account) {
        HttpResponseDataImpl httpResponseData = new HttpResponseDataImpl(context, account);
        HttpResponseDataSync responseData = new HttpResponseDataSync(context, account, httpResponseData, DISPATCH);
        return new JsonSync(responseData) {
            @Override
            public String read(String type, String id) throws IOException {
                // The account comes from the thread-local set in onPerformSync, so this read
                // relies on running on the syncing thread.
                Account account = OrdersProvider.this.mSyncAccount.get();
                // Avoid making GET requests for objects that have modifications queued
                if (TaskQueueHelper.queueContains(OrdersProvider.this.getContext(), account, 1, id)) {
                    ALog.d(this, "skipping GET for order %s due to queued changes", id);
                    // Returning null here means no server copy is fetched, so the queued local
                    // change is not overwritten by older server data.
                    return null;
                }
                return super.read(type, id);
            }

            @Override
            public SyncApi.QueryResult query(String type, Map<String, List<String>> params) throws IOException {
                // Convert "deleted" param into a filter that the server can comprehend
                List<String> filter = new ArrayList<>();
                // deleted=true becomes "deletedTime IS NOT NULL" and false becomes "deletedTime IS
                // NULL"; the deleted key is removed so it is not sent to the server as it is.
                if (params.containsKey("deleted")) {
                    boolean deleted = Boolean.parseBoolean(params.remove("deleted").get(0));
                    String op = "IS ";
                    if (deleted) {
                        op += "NOT ";
                    }
                    op += "NULL";
                    filter.add("deletedTime" + ' ' + op);
                }
                // The filter key is always set, with an empty list when no deleted parameter was
                // given.
                params.put("filter", filter);
                // Forward query to server
                return super.query(type, params);
            }
        };
    }

    @Override
    protected SyncTask getSyncTask(String authority) {
        boolean useCombinedSync = false;

        // A numeric setting above 0 selects the combined task, so "3" picks it while "0", an empty
        // value, a missing setting or "abc" fall back to the separate task.
        Setting setting = new SettingsConnector(getContext()).getSetting(SettingName.ORDERS_COMBINED_SYNC.name());
        if (setting != null) {
            String value = setting.getValue();
            if (!TextUtils.isEmpty(value)) {
                try {
                    useCombinedSync = Integer.valueOf(value) > 0;
                } catch (NumberFormatException nfe) {
                    ALog.e(this, "Setting name: %s could not be parsed as an integer (%s)", SettingName.ORDERS_COMBINED_SYNC, nfe);
                    useCombinedSync = false;
                }
            }
        }

        if (useCombinedSync) {
            // The counters record which kind of sync task was chosen.
            Counters.instance(getContext()).increment(OrdersProvider.class.getSimpleName() + ".sync.combined");
            return new CombinedSyncTask(false) {

                @Override
                protected CombinedSyncTask.SyncResultType getResultType(String json, String source) {
                    if (TextUtils.isEmpty(json)) {
                        return CombinedSyncTask.SyncResultType.REPLACE;
                    }

                    Order order = new Order(json);
                    ALog.d(this, "Order ID: %s, deleted timestamp: %s", order.getId(), order.getDeletedTimestamp());
                    return order.isNotNullDeletedTimestamp() ? CombinedSyncTask.SyncResultType.DELETE : CombinedSyncTask.SyncResultType.REPLACE;
                }

                @Override
                protected boolean checkAndFixBackfillTimestamps(SQLiteDatabase db, String tableName) {
                    // make sure out-of-range backfill timestamps are fixed and the backfill is still valid
                    final String since = OrdersProvider.getBackfillSyncTokenSince(mDatabase, tableName);
                    final String before = OrdersProvider.getBackfillSyncTokenBefore(mDatabase, tableName);
                    final long newestValidTimestamp = System.currentTimeMillis() - SYNC_DAYS * DAY_IN_MILLIS;
                    if (since == null || before == null) {
                        OrdersProvider.setShouldBackfill(mDatabase, tableName, "false");
                        OrdersProvider.setBackfillErrorTime(mDatabase, tableName, String.valueOf(System.currentTimeMillis()));
                        ALog.e(OrdersProvider.this, "must have tokenSince and tokenBefore, shutting down backfill");
                        return false;
                    } else {
                        long sinceLong = Long.valueOf(since);
                        long beforeLong = Long.valueOf(before);
                        if (beforeLong < newestValidTimestamp) {
                            // stop the backfill when the before token is older than the cutoff
                            ALog.w(OrdersProvider.this, "disabling orders backfill based on before token; since was %s, before was %s, cutoff was %s", since, before, String.valueOf(newestValidTimestamp));
                            OrdersProvider.setShouldBackfill(db, tableName, "false");
                            return false;
                        } else if (sinceLong < newestValidTimestamp) {
                            ALog.w(OrdersProvider.this, "fixing backfill orders sync since; was %s, setting to %s", since, String.valueOf(newestValidTimestamp));
                            OrdersProvider.setBackfillSyncTokenSince(db, tableName, String.valueOf(newestValidTimestamp));
                        }
                    }
                    return true;
                }
            };

        } else {
            Counters.instance(getContext()).increment(OrdersProvider.class.getSimpleName() + ".sync.separate");
            return new SyncTask(false);
        }
    }

    protected static final Schema SCHEMA;

    static {
        // Version 3 sync schema; the first argument of each column and index is the schema version
        // that adds it, so employee_id and state arrive at version 2 and modified_time with its
        // index at version 3.
        SCHEMA = new Schema.Builder("com.calvotro.orders", 3)
                .createTable("orders_v3").uuid("id")
                .column(1, "created", "INT")
                .column(1, "json", "TEXT")
                .column(2, "employee_id", "TEXT")
                .column(2, "state", "TEXT")
                .column(3, "modified_time", "INT")
                .index(3, false /* unique */, "modified_time", null)
                .shim(ORDERS_SHIM)
                .cacheOnColumnFor("modified_time", SYNC_DAYS, TimeUnit.DAYS)
                .endTable()
                .createTable("summary", false).uuid("id")
                .column(1, "created_time", "INT")
                .column(1, "modified_time", "INT")
                .column(1, "created", "INT")
                .column(1, "total", "INT")
                .column(1, "amount_paid", "INT")
                .column(1, "amount_refunded", "INT")
                .column(1, "amount_credited", "INT")
                .column(1, "payment_state", "TEXT")
                .column(1, "state", "TEXT")
                .column(1, "employee_id", "TEXT")
                .column(1, "customer_id", "TEXT")
                .column(1, "order_type", "TEXT")
                .column(1, "device_id", "TEXT")
                .column(1, "is_auth", "INT")
                .column(1, "currency", "TEXT")
                .column(1, "customer_name", "TEXT")
                .column(1, "employee_name", "TEXT")
                .column(1, "title", "TEXT")
                .column(1, "tender_ids", "TEXT")
                .column(1, "payment_ids", "TEXT")
                .column(1, "last_fours", "TEXT")
                .column(1, "tender_labels", "TEXT")
                .column(1, "note", "TEXT")
                .index(3, false /* unique */, "modified_time", null)
                .index(3, false /* unique */, "created_time", null)
                .index(3, false /* unique */, "payment_state", null, "modified_time", null)
                .index(3, false /* unique */, "payment_state", null, "created_time", null)
                .index(3, false /* unique */, "order_type", null, "created_time", null)
                .index(3, false /* unique */, "employee_id", null, "created_time", null)
                .index(3, false /* unique */, "payment_state", null, "employee_id", null, "created_time", null)
                .index(3, false /* unique */, "payment_state", null, "order_type", null, "created_time", null)
                .index(3, false /* unique */, "order_type", null, "employee_id", null, "created_time", null)
                .index(3, false /* unique */, "payment_state", null, "order_type", null, "employee_id", null, "created_time", null)
                .index(3, false /* unique */, "employee_name", null, "created_time", null)
                .index(3, false /* unique */, "payment_state", null, "employee_name", null, "created_time", null)
                .index(3, false /* unique */, "order_type", null, "employee_name", null, "created_time", null)
                .index(3, false /* unique */, "payment_state", null, "order_type", null, "employee_name", null, "created_time", null)
                .index(3, false /* unique */, "id", "COLLATE NOCASE")
                .endTable()
                // set sync tokens when none are present yet
                .initializer(new Schema.Migration() {
                    // Tokens are only set when orders_v3 has no sync token yet, so an
                    // already-synced database keeps its position.
                    @Override
                    public void execute(SQLiteDatabase db) {
                        if (OrdersProvider.getSyncToken(db, "orders_v3") == null) {
                            OrdersProvider.initSyncTokens(db, true);
                        }
                    }
                })
                .build();
    }

    /**
     * Routes for the sync layer: orders_v3 is read and queried with GET, while virtual_order sends
     * create as PUT, update as POST and delete as DELETE to the same order path; the braced names
     * are filled from the parameters and each row's id.
     */
    protected static final Dispatch DISPATCH = new Dispatch.Builder("{baseUrl}")
            .parameter("baseUrl", EngineSyncCommon.BASE_URL)
            .parameter("merchantId", EngineSyncCommon.MERCHANT_ID)
            .endpoint("orders_v3")
                .attribute("id", Dispatch.ID_ATTRIBUTE)
            .route(Dispatch.Action.QUERY, Dispatch.Method.HTTP_GET, "v3/merchants/{merchantId}/orders/?" + ORDER_EXPAND_PARAM)
                .route(Dispatch.Action.READ, Dispatch.Method.HTTP_GET, "v3/merchants/{merchantId}/orders/{id}/?" + ORDER_EXPAND_PARAM)
            .add()
                .endpoint("virtual_order")
                .attribute("id", Dispatch.ID_ATTRIBUTE)
            .route(Dispatch.Action.CREATE, Dispatch.Method.HTTP_PUT, "v3/merchants/{merchantId}/orders/{id}")
            .route(Dispatch.Action.UPDATE, Dispatch.Method.HTTP_POST, "v3/merchants/{merchantId}/orders/{id}")
            .route(Dispatch.Action.DELETE, Dispatch.Method.HTTP_DELETE, "v3/merchants/{merchantId}/orders/{id}")
            .add()
            .build()
            ;

    /**
     * Columns read from the sync property table by fetchSyncData.
     */
    private static final String[] SYNC_DATA_PROJECTION = {"key",
            "value"};

    @Override
    public boolean onCreate() {
        SyncTable oldTable = (SyncTable) SCHEMA.getView("orders_v3");

        SyncTable newTable = new SyncTable("com.calvotro.orders", "orders_v3", oldTable) {
            @Override
            public long replaceByUuid(SQLiteDatabase db, String oid, ContentValues values) {
                synchronized (OrdersProvider.this.getLock(oid)) {
                    Account account = OrdersProvider.this.mSyncAccount.get();
                    if (account == null) {
                        return -1;
                    }

                    boolean orderModified = OrdersProvider.this.isOrderModified(oid);
                    if (orderModified) {
                        ALog.w(this, "Order modified between get and replace, dropping result and faulting, order ID: %s", oid);
                    }

                    boolean queueContains = TaskQueueHelper.queueContains(OrdersProvider.this.getContext(), account, 1, oid);
                    if (queueContains) {
                        ALog.w(this, "Queue contains, dropping result and faulting, order ID: %s", oid);
                    }

                    boolean skipDueToModification = orderModified || queueContains;

                    Order order = null;
                    boolean blacklisted = false;
                    boolean clearBlacklist = false;
                    DatabaseHelper blacklisDbHelper = null;
                    if (!skipDueToModification) {
                        String orderJson = values.getAsString("json");
                        order = new Order(orderJson);
                        blacklisDbHelper = getDbHelper(OrdersProvider.this.getContext(), OrdersContract.Blacklist.contentUriWithAccount(account));
                        final Set<String> blacklistedOrderPayments = getBlacklistedPaymentsOnOrder(blacklisDbHelper, oid);
                        final Set<String> serverOrderPayments = new HashSet<>();
                        if (order.getPayments() != null && order.getPayments().size() > 0) {
                            for (Payment payment : order.getPayments()) {
                                serverOrderPayments.add(payment.getId());
                            }
                        }
                        boolean blacklistedIdNotOnServerIdList = false;
                        // Blacklist entries {P2} with server payments {P1} mark the order
                        // blacklisted; server payments {P1, P2} clear it, and so does an empty
                        // blacklist, in which case the entries are deleted after the write.
                        for (final String blacklistedPaymentId : blacklistedOrderPayments) {
                            if (!serverOrderPayments.contains(blacklistedPaymentId)) {
                                blacklistedIdNotOnServerIdList = true;
                                ALog.d(this, "order %s has blacklisted payment %s not on server", oid, blacklistedPaymentId);
                                break;
                            }
                        }

                        blacklisted = blacklistedIdNotOnServerIdList;
                        clearBlacklist = !blacklistedIdNotOnServerIdList;
                    }

                    // Do not replace local copy, fault the row instead
                    if (skipDueToModification || blacklisted) {
                        // A blacklisted order schedules the blacklist service, while a modified or
                        // queued order requests another sync through the superclass, skipping this
                        // class's requestSync override, which drops local-change requests.
                        fault(db, oid);
                        if (blacklisted) {
                            BlacklistService.scheduleOrderSync(OrdersProvider.this.getContext());
                        } else {
                            OrdersProvider.super.requestSync("com.calvotro.orders", account, true);
                        }
                        return -1;
                    }

                    // May rewrite the json and state values before they are stored, and sends the
                    // corrected state to the server.
                    ensureValidState(OrdersProvider.this.getContext(), account, order, values);
                    OrderBinderImpl.getInstance(OrdersProvider.this.getContext(), account).getCache()
                            .save(order, false);

                    Merchant merchant = MerchantFactory.getByAccount(OrdersProvider.this.getContext(), account);
                    long result = -1;
                    try {
                        // A failure in either write is logged and leaves the transaction unmarked,
                        // so both writes are rolled back together.
                        db.beginTransaction();
                        // Insert the row into the DB then the summary view
                        result = super.replaceByUuid(db, oid, values);
                        values.clear();
                        getValuesForSummaryFields(merchant, order, values);
                        db.replaceOrThrow("summary", null, values);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        ALog.e(this, "failed orders_v3 or summary insert for order %s", oid);
                    } finally {
                        db.endTransaction();
                    }

                    if (result != -1) {
                        OrdersProvider.this.notifyChange(OrdersContract.OrderSummary.contentUriWithAccount(account), false);
                        OrdersProvider.this.notifyChange(OrdersContract.OrderSummary.contentUriWithAccount2(account), false);
                    }

                    // Legacy summaries are only refreshed for orders without a modified time or
                    // modified in the last 7 days.
                    if (order.getModifiedTime() == null || order.getModifiedTime() > System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)) {
                        OrdersProvider.this.replaceSummaryByContent(account, order);
                    }

                    if (clearBlacklist) {
                        if (blacklisDbHelper != null) {
                            clearBlacklistedPaymentsOnOrder(blacklisDbHelper, oid);
                        }
                    }

                    return result;
                }
            }

            @Override
            public int deleteByUuid(SQLiteDatabase db, String oid) {
                synchronized (OrdersProvider.this.getLock(oid)) {
                    Account account = OrdersProvider.this.mSyncAccount.get();
                    boolean queueContains = TaskQueueHelper.queueContains(OrdersProvider.this.getContext(), account, 1, oid);

                    if (queueContains) {
                        fault(db, oid);
                        OrdersProvider.super.requestSync("com.calvotro.orders", account, true);
                        return 0;
                    } else {
                        OrderBinderImpl.getInstance(OrdersProvider.this.getContext(), account).getCache()
                                .delete(oid, false);
                        int result = -1;
                        try {
                            db.beginTransaction();
                            result = super.deleteByUuid(db, oid);
                            db.delete("summary", SUMMARY_ID_WHERE_CLAUSE, new String[]{oid});
                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                            ALog.e(this, e, "Failed to delete orders_v3 or summary for order %s", oid);
                        } finally {
                            db.endTransaction();
                        }
                        if (result != -1) {
                            OrdersProvider.this.deleteSummaryByUuid(account, oid);
                            OrdersProvider.this.notifyChange(OrdersContract.OrderSummary.contentUriWithAccount(account), false);
                            OrdersProvider.this.notifyChange(OrdersContract.OrderSummary.contentUriWithAccount2(account), false);
                        }
                        return result;
                    }
                }
            }

            @Override
            public void dropCache(SQLiteDatabase db, long threshold) {
                if (mCacheColumn == null) {
                    return;
                }
                String selection = Schema.escapeId(mCacheColumn) + "<? AND created<?";
                String[] selectionArgs = {String.valueOf(threshold - mCacheMillis),
                        String.valueOf(threshold - OrdersProvider.CREATED_RETENTION)};
                Cursor cursor = db.query("orders_v3", new String[]{"id"}, selection, selectionArgs,
                        null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex("id");
                            while (true) {
                                if (cursor.isAfterLast()) {
                                    break;
                                }
                                String id = cursor.getString(columnIndex);
                                deleteByUuid(db, id);
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // Pending mutations older than the cache window are dropped as well, but only when
                // mDropCachedPending is set.
                if (mDropCachedPending) {
                    selection = Schema.escapeId("date_time") + '<' + '?';
                    selectionArgs = new String[]{Mutation.formatDateTime(threshold - mCacheMillis)};
                    Mutation.VIEW.delete(db, null /* map */, selection, selectionArgs);
                }
            }
        };

        SCHEMA.setView("orders_v3", newTable);

        addSchema(SCHEMA);
        addSyncApi(SCHEMA.getAuthority(), this);
        // Makes the superclass block on faulted rows.
        setShouldBlockOnFault(true);
        mFeatureFlagConnector = FeatureFlagsConnector.getInstance(getContext());
        return true;
    }

    private void replaceSummaryByContent(Account account, Order order) {
        // The calling identity is cleared so insert's caller check sees this process rather than
        // the binder caller whose request led here.
        long ident = Binder.clearCallingIdentity();

        Merchant merchant = MerchantFactory.getByAccount(getContext(), account);
        ContentValues values = new ContentValues();
        getOrderSummaryValues(merchant, order, values);
        // Goes through this provider's own insert, so the corruption handling and notifications of
        // the summaries case apply.
        insert(OrdersContract.Summaries.contentUriWithAccount(account), values);

        Binder.restoreCallingIdentity(ident);
    }

    /**
     * Removes the legacy summaries row by order id through this provider's delete, with the
     * calling identity cleared.
     */
    private void deleteSummaryByUuid(Account account, String orderId) {
        long ident = Binder.clearCallingIdentity();

        delete(OrdersContract.Summaries.contentUriWithAccount(account), SUMMARY_ID_WHERE_CLAUSE, new String[]{orderId});

        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void onPerformSync(String authority, Account account, Bundle extras, SyncResult syncResult) {
        ALog.d(this, "onPerformSync(%s, %s, %s, %s)", authority, account, extras, syncResult);
        // The account and modified-time snapshot must be set before the superclass runs the sync,
        // because the SyncTable overrides and JsonSync.read read them during it.
        mSyncAccount.set(account);
        orderModifiedTimeSnapshot = ((EngineApplication) getContext().getApplicationContext()).getOrderModifiedTimes().snapshot();

        Intent backfillIntent = new Intent(getContext(), BackfillAlarmReceiver.class);
        backfillIntent.setAction("com.calvotro.action.BACKFILL_ORDERS");
        // FLAG_ONE_SHOT lets the pending broadcast fire once; it goes into the sync extras under
        // "backfillIntent".
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, backfillIntent, PendingIntent.FLAG_ONE_SHOT);
        extras.putParcelable("backfillIntent", pendingIntent);

        super.onPerformSync(authority, account, extras, syncResult);

        mSyncAccount.remove();
    }

    @Override
    protected void requestSync(String authority, Account account, boolean localChange) {
        if (!localChange) {
            super.requestSync(authority, account, localChange);
        }
    }

    /**
     * Builds a legacy summaries row from a v3 order. last_modified is filled with the order's
     * created time, and payment state uses null for any category with no entries, so an order with
     * payments but no refunds or credits passes only the paid amount.
     */
    public static void getOrderSummaryValues(Merchant merchant, Order order, ContentValues values) {
        long paid = OrderUtils.amountPaid(order);
        long refunded = OrderUtils.amountRefunded(order);
        long credited = OrderUtils.amountCredited(order);
        values.put("id", order.getId());
        values.put("created_time", order.getCreatedTime());
        values.put("last_modified", order.getCreatedTime());
        values.put("total", OrderUtils.total(order));
        values.put("amount_paid", paid);
        values.put("amount_refunded", refunded);
        values.put("amount_credited", credited);
        if (order.isNotNullCurrency()) {
            values.put("currency", order.getCurrency());
        }
        if (order.isNotNullEmployee()) {
            String employeeId = order.getEmployee().getId();
            if (!TextUtils.isEmpty(employeeId)) {
                Employee employee = merchant.getEmployee(employeeId);
                if (employee != null) {
                    values.put("employee_name", employee.getName());
                }
            }
        }
        if (order.isNotNullTitle()) {
            values.put("title", order.getTitle());
        }
        if (order.isNotNullOrderType()) {
            values.put("order_type", order.getOrderType().getId());
        }
        if (order.isNotNullNote()) {
            values.put("note", order.getNote());
        }
        if (order.isNotNullState()) {
            values.put("state", order.getState());
        }
        Long paidCalc = order.isNotEmptyPayments() ? paid : null;
        Long refundedCalc = order.isNotEmptyRefunds() ? refunded : null;
        Long creditedCalc = order.isNotEmptyCredits() ? credited : null;
        PaymentState paymentState = PaymentState.calcPaymentState(paidCalc, refundedCalc, creditedCalc, OrderUtils.total(order));
        if (paymentState != null) {
            values.put("payment_state", paymentState.name());
        }

        Customer customer = OrderUtils.getCustomer(order);
        if (customer != null) {
            if (customer.isNotNullId()) {
                values.put("customer_id", customer.getId());
            }
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(customer.getFirstName())) {
                builder.append(customer.getFirstName());
            }
            if (!TextUtils.isEmpty(customer.getLastName())) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(customer.getLastName());
            }
            if (builder.length() > 0) {
                values.put("customer_name", builder.toString());
            }
        }

        List<Payment> payments = order.getPayments();
        if (payments != null) {
            StringBuilder cardTypes = new StringBuilder();
            StringBuilder paymentIds = new StringBuilder();
            for (Payment payment : payments) {
                if (cardTypes.length() > 0) {
                    cardTypes.append(", ");
                }
                cardTypes.append(payment.getTender().getLabel());
                paymentIds.append("(");
                paymentIds.append(payment.getId());
                paymentIds.append(")");
            }
            values.put("tenders", cardTypes.toString());
            values.put("payment_ids", paymentIds.toString());
        }
        // is_auth is always written here, as 1 or 0.
        if (order.isNotEmptyAuthorizations()) {
            values.put("is_auth", 1);
        } else {
            values.put("is_auth", 0);
        }

        if (order.getDevice() != null && order.getDevice().getId() != null) {
            values.put("device_id", order.getDevice().getId());
        }
    }

    /**
     * An order's state must be "open" when it has no payments, credits, refunds or authorizations,
     * and "locked" otherwise. An order returned as "open" with one payment is set to "locked", its
     * json and state values are rewritten and the change is sent to the server; an order with no
     * state is left untouched.
     */
    private static void ensureValidState(Context context, Account account, Order order, ContentValues values) {
        if (!order.isNotNullState()) {
            return;
        }

        // Clearing the change log first leaves the state correction as the only recorded change
        // before updateOrder sends the order.
        order.resetChangeLog();

        boolean anyCredits = order.isNotEmptyCredits();
        boolean anyPayments = order.isNotEmptyPayments();
        boolean anyRefunds = order.isNotEmptyRefunds();
        boolean anyAuths = order.isNotEmptyAuthorizations();
        String returnedState = order.getState();
        String correctState = !anyPayments && !anyCredits && !anyRefunds && !anyAuths ? "open" : "locked";
        if (returnedState != null && !returnedState.equals(correctState)) {
            order.setState(correctState);
            values.put("json", order.getJSONObject().toString());
            values.put("state", order.getState());
            OrderEndpoints endpoints = new OrderEndpoints(context, account);
            endpoints.updateOrder(order.getId(), order);
        }
    }

    /**
     * Reads through the content resolver, so the query path's ORDERS_R check applies; only entries
     * created in the last day are returned, collected into a set.
     */
    public static Set<String> getBlacklistedPaymentUuids(Context context, Account account) {
        Set<String> payments = new HashSet<>();
        Uri uri = OrdersContract.Blacklist.contentUriWithAccount(account);
        String[] projection = null;
        String selection = "created > ?";
        long lastDay = System.currentTimeMillis() - DAY_IN_MILLIS;
        String[] selectionArgs = new String[]{Long.toString(lastDay)};
        String sortOrder = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String paymentUuid = cursor.getString(cursor.getColumnIndexOrThrow("payment_id"));
                    payments.add(paymentUuid);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return payments;
    }

    /**
     * Deletes every blacklist row for the payment through the content resolver, logging only when
     * a row was removed.
     */
    public static void clearBlacklistedPayment(Context context, Account account, String paymentUuid) {
        int count = 0;
        try {
            Uri uri = OrdersContract.Blacklist.contentUriWithAccount(account);
            String where = "payment_id = ?";
            String[] args = {paymentUuid};
            count = context.getContentResolver().delete(uri, where, args);
        } catch (Throwable e) {
            throw e;
        }
        if (count > 0) {
            ALog.i(OrdersProvider.class, "Cleared blacklist for payment UUID: %s", paymentUuid);
        }
    }

    /**
     * Returns payment ids blacklisted for the order in the last day; older rows are ignored but
     * not deleted. A null helper or database gives null rather than an empty set.
     */
    private static Set<String> getBlacklistedPaymentsOnOrder(DatabaseHelper dbHelper, String orderId) {
        if (dbHelper == null) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }
        String[] columns = {"payment_id"};
        String selection = "order_id = ? AND created > ?";
        String[] selectionArgs = {orderId, Long.toString(System.currentTimeMillis() - DAY_IN_MILLIS)};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Set<String> payments = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = db.query("blacklist", columns, selection, selectionArgs, groupBy, having, orderBy);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String paymentId = cursor.getString(cursor.getColumnIndex("payment_id"));
                    if (paymentId != null) {
                        payments.add(paymentId);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return payments;
    }

    /**
     * Removes every blacklist row for the order, whatever its age.
     */
    private static void clearBlacklistedPaymentsOnOrder(DatabaseHelper dbHelper, String orderId) {
        if (dbHelper == null) {
            return;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) {
            return;
        }
        String where = "order_id = ?";
        String[] args = {orderId};
        db.delete("blacklist", where, args);
        ALog.i(OrdersProvider.class, "cleared blacklist for order %s", orderId);
    }

    /**
     * Looks up each order's JSON in orders_v3 through this provider's query and rebuilds its
     * legacy summary. Ids with no row are skipped and parse errors logged, and the bundle reports
     * true in every case that returns.
     */
    private Bundle populateSummariesForOrders(Account account, List<String> orderIds) {
        Bundle bundle = new Bundle();
        String selection = String.format(Locale.US, "%s=?", "id");
        String[] selectionArgs = new String[1];
        String[] projection = {"json"};
        for (String orderId : orderIds) {
            selectionArgs[0] = orderId;
            Cursor cursor = query(OrdersContract.OrdersV3.contentUriWithAccount(account), projection, selection, selectionArgs, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int jsonIndex = cursor.getColumnIndex("json");
                    String json = cursor.getString(jsonIndex);
                    Order order = new Order(json);
                    replaceSummaryByContent(account, order);
                }
            } catch (IllegalArgumentException ex) {
                ALog.w(this, ex, "failed to parse json for orderId %s from orders_v3 query", orderId);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        bundle.putBoolean("result", true);
        return bundle;
    }

    /**
     * Returns the lock object for the order id from the application's pool; replaceByUuid,
     * deleteByUuid and fetchOrdersByUuid synchronize on it.
     */
    private Object getLock(String oid) {
        return ((EngineApplication) getContext().getApplicationContext()).getOrderLockPool().obtain(oid);
    }

    /**
     * Missing times count as -1. A snapshot of 1000 and a current 1200 mean modified; an order
     * absent from the snapshot but present now is modified; absent from both, it is not.
     */
    private boolean isOrderModified(String oid) {
        Long syncStart = orderModifiedTimeSnapshot.get(oid);
        if (syncStart == null) {
            syncStart = -1L;
        }

        Long current = ((EngineApplication) getContext().getApplicationContext()).getOrderModifiedTimes().get(oid);
        if (current == null) {
            current = -1L;
        }

        return current > syncStart;
    }

    /**
     * Builds a row for the sync database's summary table. Unlike getOrderSummaryValues it stores
     * local created time, modified_time and employee_id, and it joins payment details into
     * comma-separated lists.
     */
    public static void getValuesForSummaryFields(Merchant merchant, Order order, ContentValues values) {
        long paid = OrderUtils.amountPaid(order);
        long refunded = OrderUtils.amountRefunded(order);
        long credited = OrderUtils.amountCredited(order);
        values.put("id", order.getId());
        values.put("created", System.currentTimeMillis());
        values.put("created_time", order.getCreatedTime());
        values.put("modified_time", order.getModifiedTime());

        values.put("total", OrderUtils.total(order));
        values.put("amount_paid", paid);
        values.put("amount_refunded", refunded);
        values.put("amount_credited", credited);
        if (order.isNotNullCurrency()) {
            values.put("currency", order.getCurrency());
        }
        if (order.isNotNullEmployee()) {
            String employeeId = order.getEmployee().getId();
            if (!TextUtils.isEmpty(employeeId)) {
                values.put("employee_id", employeeId);
                Employee employee = merchant.getEmployee(employeeId);
                if (employee != null) {
                    values.put("employee_name", employee.getName());
                }
            }
        }
        if (order.isNotNullTitle()) {
            values.put("title", order.getTitle());
        }
        if (order.isNotNullOrderType()) {
            values.put("order_type", order.getOrderType().getId());
        }
        if (order.isNotNullNote()) {
            values.put("note", order.getNote());
        }
        if (order.isNotNullState()) {
            values.put("state", order.getState());
        }
        Long paidCalc = order.isNotEmptyPayments() ? paid : null;
        Long refundedCalc = order.isNotEmptyRefunds() ? refunded : null;
        Long creditedCalc = order.isNotEmptyCredits() ? credited : null;
        PaymentState paymentState = PaymentState.calcPaymentState(paidCalc, refundedCalc, creditedCalc, OrderUtils.total(order));
        if (paymentState != null) {
            values.put("payment_state", paymentState.name());
        }

        Customer customer = OrderUtils.getCustomer(order);
        if (customer != null) {
            if (customer.isNotNullId()) {
                values.put("customer_id", customer.getId());
            }
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(customer.getFirstName())) {
                builder.append(customer.getFirstName());
            }
            if (!TextUtils.isEmpty(customer.getLastName())) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(customer.getLastName());
            }
            if (builder.length() > 0) {
                values.put("customer_name", builder.toString());
            }
        }

        if (order.isNotEmptyAuthorizations()) {
            values.put("is_auth", 1);
        } else {
            values.put("is_auth", 0);
        }

        if (order.getDevice() != null && order.getDevice().getId() != null) {
            values.put("device_id", order.getDevice().getId());
        }

        // Payment summary information
        List<String> tenderLabels = new ArrayList<>();
        List<String> last4s = new ArrayList<>();
        List<String> paymentIds = new ArrayList<>();
        List<String> tenderIds = new ArrayList<>();
        if (order.isNotEmptyPayments()) {
            for (Payment payment : order.getPayments()) {
                if (!TextUtils.isEmpty(payment.getId())) {
                    paymentIds.add(payment.getId());
                }
                if (payment.getTender() != null) {
                    if (!TextUtils.isEmpty(payment.getTender().getLabel())) {
                        tenderLabels.add(payment.getTender().getLabel());
                    }
                    if (!TextUtils.isEmpty(payment.getTender().getId())) {
                        tenderIds.add(payment.getTender().getId());
                    }
                }
                if (payment.getCardTransaction() != null) {
                    if (!TextUtils.isEmpty(payment.getCardTransaction().getLast4())) {
                        last4s.add(payment.getCardTransaction().getLast4());
                    }
                }
            }
        }
        // Pre-authorizations only add card last-four digits, not tenders or payment ids.
        if (order.isNotEmptyPreAuths()) {
            for (Payment payment : order.getPreAuths()) {
                if (payment.getCardTransaction() != null) {
                    if (!TextUtils.isEmpty(payment.getCardTransaction().getLast4())) {
                        last4s.add(payment.getCardTransaction().getLast4());
                    }
                }
            }
        }
        // The four list columns are always written, as empty strings when there are no payments.
        values.put("tender_labels", TextUtils.join(", ", tenderLabels));
        values.put("tender_ids", TextUtils.join(",", tenderIds));
        values.put("payment_ids", TextUtils.join(",", paymentIds));
        values.put("last_fours", TextUtils.join(",", last4s));
    }

    @Override
    protected SQLiteOpenHelper newOpenHelper(Schema schema, Account account, String name) {
        return new SyncProvider.OpenHelper(getContext(), name, schema, newDatabaseErrorHandler(account)) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                super.onUpgrade(db, oldVersion, newVersion);
                if (oldVersion < 3) {
                    initSyncTokens(db, false);
                }
            }
        };
    }

    /**
     * For a new database, the sync token and backfill-before start 7 days back and the next
     * backfill request is now. For an upgraded one, backfill-before is now and the next request is
     * delayed by getInitialBackfillTime. In both cases backfill-since is now minus SYNC_DAYS and
     * backfilling is switched on.
     */
    private static void initSyncTokens(SQLiteDatabase db, boolean initial) {
        ALog.i(OrdersProvider.class, "initializing sync tokens");

        long nowMillis = System.currentTimeMillis();
        if (initial) {
            setSyncToken(db, "orders_v3", Long.toString(nowMillis - TimeUnit.DAYS.toMillis(7)));
            setBackfillSyncTokenBefore(db, "orders_v3", Long.toString(nowMillis - TimeUnit.DAYS.toMillis(7)));
            setBackfillRequestAgain(db, "orders_v3", Long.toString(nowMillis));
        } else {
            setBackfillSyncTokenBefore(db, "orders_v3", Long.toString(nowMillis));
            setBackfillRequestAgain(db, "orders_v3", getInitialBackfillTime());
        }

        setBackfillSyncTokenSince(db, "orders_v3", Long.toString(nowMillis - TimeUnit.DAYS.toMillis(SYNC_DAYS)));
        setShouldBackfill(db, "orders_v3", "true");
        setBackfillFirst(db, "orders_v3", "true");
    }

    /**
     * True only when no backfill is pending and no backfill error was recorded within SYNC_DAYS;
     * an error 70 days ago gives false, and one 120 days ago does not block. A missing
     * should-backfill value reads as false.
     */
    private boolean canUseV3Orders() {
        Uri uri = OrdersContract.OrdersV3.contentUriWithAccount(CloverAccount.getAccount(getContext()));
        SQLiteDatabase database = getOpenHelper(uri).getReadableDatabase();
        boolean shouldBackfill = Boolean.valueOf(SyncProvider.getShouldBackfill(database, "orders_v3"));
        String backfillErrorTime = SyncProvider.getBackfillErrorTime(database, "orders_v3");
        long errorTime = backfillErrorTime != null ? Long.valueOf(backfillErrorTime) : 0;

        return !shouldBackfill && errorTime <= System.currentTimeMillis() - TimeUnit.DAYS.toMillis(SYNC_DAYS);
    }

    /**
     * nextInt(3600) seconds times 1000 adds 0 to 3,599,000 ms, so upgraded databases on different
     * devices start backfilling at different times within the hour.
     */
    private static String getInitialBackfillTime() {
        // add 0-1 hours worth of ms to the current time
        return String.valueOf(System.currentTimeMillis() + (long) (new Random().nextInt(60 * 60) * 1000));
    }

    /**
     * Asks the server for orders whose id contains the text, with the space and percent signs of
     * the filter already encoded. Each returned order is saved to the cache under its per-order
     * lock. Server errors and JSON parse failures are logged and end the search early.
     */
    private void fetchOrdersByUuid(Account account, String oid) {
        Merchant merchant = MerchantFactory.getByAccount(getContext(), account);

        String endpoint = "/v3/merchants/" + merchant.getId() + "/orders?autoExpand=true&filter=id%20LIKE%25" + oid + "%25";
        String url = DeviceService.getDeviceService(getContext()).buildUrl(endpoint);

        Result result;

        try {
            result = CloverOkHttpClient.instance(getContext()).get(url, merchant.getToken());
        } catch (RemoteAppException e) {
            ALog.e(this, e, "RemoteAppException when fetching searching for orders on server");
            return;
        }

        if (result.exception != null) {
            ALog.d(this, result.exception, "orders v3 query threw an exception");
        } else {
            try {
                JSONObject json = new JSONObject((String) result.result);
                JSONArray orders = json.getJSONArray("elements");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject orderJson = orders.getJSONObject(i);
                    Order order = new Order(orderJson);
                    synchronized (getLock(order.getId())) {
                        OrderBinderImpl.getInstance(getContext(), account).getCache()
                                .save(order, true);
                    }
                }
            } catch (JSONException e) {
                ALog.e(this, e, "unable to parse orders from search");
            }
        }
    }

    /**
     * Reads the four orders_v3 sync properties and reports them as bounds. If any is missing the
     * bundle is empty. Without a backfill only upperBound (the sync token) is set; during one,
     * lowerBound holds backfill-before and backfillUpperBound holds backfill-since.
     * backfillLowerBound is always now minus SYNC_DAYS.
     */
    private Bundle fetchSyncData() {

        String backfillBeforeKeyValue = getBackfillBeforeKey("orders_v3");
        String syncTokenKeyValue = getSyncTokenKey("orders_v3");
        String backfillSinceKeyValue = getBackfillSinceKey("orders_v3");
        String shouldBackfillKeyValue = getShouldBackfillKey("orders_v3");

        String[] selectionArgs = new String[]{backfillBeforeKeyValue, syncTokenKeyValue, backfillSinceKeyValue, shouldBackfillKeyValue};
        Uri uri = OrdersContract.OrdersV3.contentUriWithAccount(CloverAccount.getAccount(getContext()));

        SQLiteDatabase db = getOpenHelper(uri).getReadableDatabase();

        Cursor cursor = db.query("_nsync_property", SYNC_DATA_PROJECTION, OrdersProvider.SYNC_DATA_SELECTION, selectionArgs, null, null, null);

        String backfillBeforeValue = null;
        String upperValue = null;
        String backfillUpperValue = null;
        String isBackfillingValue = null;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int keyIndex = cursor.getColumnIndex("key");
                    final int valueIndex = cursor.getColumnIndex("value");
                    while (!cursor.isAfterLast()) {
                        String key = cursor.getString(keyIndex);
                        String value = cursor.getString(valueIndex);
                        if (backfillBeforeKeyValue.equals(key)) {
                            backfillBeforeValue = value;
                        } else if (syncTokenKeyValue.equals(key)) {
                            upperValue = value;
                        } else if (backfillSinceKeyValue.equals(key)) {
                            backfillUpperValue = value;
                        } else if (shouldBackfillKeyValue.equals(key)) {
                            isBackfillingValue = value;
                        } else {
                            // The selection only admits the four keys, so any other key means the
                            // property table is not what this method expects.
                            throw new IllegalArgumentException(String.format(Locale.US, "unknown key %s with value %s", key, value));
                        }
                        cursor.moveToNext();
                    }
                }
            } finally {
                cursor.close();
            }
        }

        Bundle bundle = new Bundle();
        if (isBackfillingValue == null || upperValue == null || backfillBeforeValue == null || backfillUpperValue == null) {
            ALog.e(this, "missing a sync token isBackfillingValue %s upperValue %s lowerValue %s backfillUpperValue %s", isBackfillingValue, upperValue, backfillBeforeValue, backfillUpperValue);
            return bundle;
        }

        if (!Boolean.valueOf(isBackfillingValue)) {
            bundle.putString("upperBound", upperValue);
        } else {
            bundle.putString("upperBound", upperValue);
            bundle.putString("lowerBound", backfillBeforeValue);
            bundle.putString("backfillUpperBound", backfillUpperValue);
        }
        bundle.putString("isBackfilling", String.valueOf(isBackfillingValue));
        bundle.putString("backfillLowerBound", String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(SYNC_DAYS)));

        return bundle;
    }
}
