/*
 * Keeps a local SQLite cache of app-market data and serves it through a content provider. The
 * cache holds apps, the USB devices tied to them, named carousels with their member apps, and
 * semi-integrated apps. Each write method first runs the AccountAuthenticator caller check, then
 * matches the URI through sUriMatcher and runs its statement in a transaction on a lazily created
 * DatabaseHelper. The static sync methods turn SDK objects into ContentValues and pass them back
 * through the ContentResolver, so they reach the same insert, bulkInsert, update and delete paths.
 * DatabaseHelper lays down the version-17 schema and replays each step needed to bring an older
 * file up to it.
 */
package com.calvotro.engine.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.engine.R;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.provider.AppsContract;
import com.calvotro.sdk.v3.apps.App;
import com.calvotro.sdk.v3.apps.AppCarousel;
import com.calvotro.sdk.v3.apps.AppMetered;
import com.calvotro.sdk.v3.apps.AppSubscription;
import com.calvotro.sdk.v3.apps.AppUsbDevice;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.merchant.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class AppsProvider extends ContentProvider {

    /**
     * Created on first use by getDbHelper rather than in onCreate. The database file is only
     * opened, created or upgraded when a request first calls getWritableDatabase on it.
     */
    private DatabaseHelper mDbHelper = null;

    /**
     * File name passed unchanged to the SQLiteOpenHelper constructor; there is no formatting step.
     */
    private static final String DATABASE_NAME_FORMAT = "apps.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on older files, so each increase needs a
     * matching step there. A stored version above this value goes to onDowngrade instead, which
     * drops every table.
     */
    private static final int DATABASE_VERSION = 17;
    /**
     * Maps authority and path to the integer codes below; every public entry point switches on the
     * result.
     */
    private static final UriMatcher sUriMatcher;
    /**
     * Projection maps hand column names to SQLiteQueryBuilder. A null projection selects every
     * value in the map, and a plain column name that is not a key is rejected with
     * IllegalArgumentException.
     */
    private static final Map<String, String> sAppsProjectionMap;
    private static final Map<String, String> sAppUsbDeviceProjectionMap;
    private static final Map<String, String> sAppCarouselNamesProjectionMap;
    private static final Map<String, String> sAppCarouselAppsProjectionMap;
    private static final Map<String, String> sAppsForCarouselProjectionMap;
    private static final Map<String, String> sAppSemiIntegratedAppsProjectionMap;

    // Tags URI codes
    private static final int APPS = 1;
    private static final int APPS_ID = 2;
    private static final int APP_USB_DEVICE = 15;
    private static final int APP_USB_DEVICE_ID = 16;
    private static final int CAROUSEL_NAMES = 30;
    private static final int CAROUSEL_NAMES_ID = 31;
    /**
     * Matches the bare path apps_for_carousel with no id segment. It names the join of apps with
     * carousel_apps, which only query and getType handle.
     */
    private static final int APPS_FOR_CAROUSEL_ID = 3;
    private static final int CAROUSEL_APPS = 45;
    private static final int CAROUSEL_APPS_ID = 46;
    private static final int SEMI_INTEGRATED_APPS = 60;
    private static final int SEMI_INTEGRATED_APPS_ID = 61;

    static {
        // NO_MATCH is returned for the root and any unregistered path. Those fall to the default
        // branches, which throw in every method except delete, where the count stays 0.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.calvotro.apps_v3", "apps", APPS);
        // The # wildcard accepts one numeric segment, so apps/7 gives APPS_ID while apps/abc
        // matches nothing.
        sUriMatcher.addURI("com.calvotro.apps_v3", "apps/#", APPS_ID);
        sUriMatcher.addURI("com.calvotro.apps_v3", "apps_for_carousel", APPS_FOR_CAROUSEL_ID);
        sUriMatcher.addURI("com.calvotro.apps_v3", "app_usb_device", APP_USB_DEVICE);
        sUriMatcher.addURI("com.calvotro.apps_v3", "app_usb_device/#", APP_USB_DEVICE_ID);
        sUriMatcher.addURI("com.calvotro.apps_v3", "carousel_names", CAROUSEL_NAMES);
        sUriMatcher.addURI("com.calvotro.apps_v3", "carousel_names/#", CAROUSEL_NAMES_ID);
        sUriMatcher.addURI("com.calvotro.apps_v3", "carousel_apps", CAROUSEL_APPS);
        sUriMatcher.addURI("com.calvotro.apps_v3", "carousel_apps/#", CAROUSEL_APPS_ID);
        sUriMatcher.addURI("com.calvotro.apps_v3", "semi_integrated_apps", SEMI_INTEGRATED_APPS);
        sUriMatcher.addURI("com.calvotro.apps_v3", "semi_integrated_apps/#", SEMI_INTEGRATED_APPS_ID);

        // Identity map for the apps table. A column must be listed here to be readable through the
        // apps URIs.
        Map<String, String> appsMap = new HashMap<>();
        appsMap.put("_id", "_id");
        appsMap.put("id", "id");
        appsMap.put("name", "name");
        appsMap.put("package_name", "package_name");
        appsMap.put("activation_url", "activation_url");
        appsMap.put("app_domain", "app_domain");
        appsMap.put("approved", "approved");
        appsMap.put("billing_start_time", "billing_start_time");
        appsMap.put("description", "description");
        appsMap.put("developer_id", "developer_id");
        appsMap.put("eula", "eula");
        appsMap.put("filename_icon", "filename_icon");
        appsMap.put("filename_icon_large", "filename_icon_large");
        appsMap.put("filename_icon_small", "filename_icon_small");
        appsMap.put("install_count", "install_count");
        appsMap.put("installed", "installed");
        appsMap.put("paid_app_has_trial", "paid_app_has_trial");
        appsMap.put("permission_customer_read", "permission_customer_read");
        appsMap.put("permission_customer_write", "permission_customer_write");
        appsMap.put("permission_employees_read", "permission_employees_read");
        appsMap.put("permission_employees_write", "permission_employees_write");
        appsMap.put("permission_inventory_read", "permission_inventory_read");
        appsMap.put("permission_inventory_write", "permission_inventory_write");
        appsMap.put("permission_merchant_read", "permission_merchant_read");
        appsMap.put("permission_merchant_write", "permission_merchant_write");
        appsMap.put("permission_orders_read", "permission_orders_read");
        appsMap.put("permission_orders_write", "permission_orders_write");
        appsMap.put("permission_payments_read", "permission_payments_read");
        appsMap.put("permission_payments_write", "permission_payments_write");
        appsMap.put("permission_mid_read", "permission_mid_read");
        appsMap.put("privacy_policy", "privacy_policy");
        appsMap.put("product_type", "product_type");
        appsMap.put("published", "published");
        appsMap.put("system_app", "system_app");
        appsMap.put("support_phone", "support_phone");
        appsMap.put("support_email", "support_email");
        appsMap.put("support_url", "support_url");
        appsMap.put("smart_receipt_text", "smart_receipt_text");
        appsMap.put("smart_receipt_url", "smart_receipt_url");
        appsMap.put("approval_status", "approval_status");
        appsMap.put("tagline", "tagline");
        appsMap.put("video_url", "video_url");
        appsMap.put("site_url", "site_url");
        appsMap.put("support_phone_hours", "support_phone_hours");
        appsMap.put("modules", "modules");
        appsMap.put("permission_process_cards", "permission_process_cards");
        appsMap.put("sort_order", "sort_order");
        appsMap.put("developer_name", "developer_name");
        appsMap.put("subscription_text", "subscription_text");
        appsMap.put("metered_text", "metered_text");
        appsMap.put("json_blob", "json_blob");
        appsMap.put("editor_pick", "editor_pick");
        appsMap.put("popularity", "popularity");
        appsMap.put("first_published_time", "first_published_time");
        // Wrapped as unmodifiable; sAppsForCarouselProjectionMap copies it into its own HashMap
        // before adding the join columns.
        sAppsProjectionMap = Collections.unmodifiableMap(appsMap);

        // Columns of app_usb_device as created by CREATE_APP_USB_DEVICES_SQL, including the
        // open_app_market_if_not_installed column added at version 12.
        sAppUsbDeviceProjectionMap = new HashMap<>();
        sAppUsbDeviceProjectionMap.put("_id", "_id");
        sAppUsbDeviceProjectionMap.put("app_package_name", "app_package_name");
        sAppUsbDeviceProjectionMap.put("product_id", "product_id");
        sAppUsbDeviceProjectionMap.put("vendor_id", "vendor_id");
        sAppUsbDeviceProjectionMap.put("open_app_market_if_not_installed", "open_app_market_if_not_installed");

        // Includes carousel_result_label and view_all_btn_label, which exist on upgraded files
        // only after the version-14 step.
        sAppCarouselNamesProjectionMap = new HashMap<>();
        sAppCarouselNamesProjectionMap.put("_id", "_id");
        sAppCarouselNamesProjectionMap.put("carousel_display_name", "carousel_display_name");
        sAppCarouselNamesProjectionMap.put("cn_sort_order", "cn_sort_order");
        sAppCarouselNamesProjectionMap.put("carousel_result_label", "carousel_result_label");
        sAppCarouselNamesProjectionMap.put("view_all_btn_label", "view_all_btn_label");

        // carousel_id holds the _id of a carousel_names row, as written by syncCarouselApps.
        sAppCarouselAppsProjectionMap = new HashMap<>();
        sAppCarouselAppsProjectionMap.put("_id", "_id");
        sAppCarouselAppsProjectionMap.put("app_id", "app_id");
        sAppCarouselAppsProjectionMap.put("carousel_id", "carousel_id");
        sAppCarouselAppsProjectionMap.put("ca_sort_order", "ca_sort_order");

        // Starts from every apps column, then maps _id to the qualified carousel_apps._id, because
        // both joined tables have an _id and a bare name would be ambiguous. Rows from the join
        // therefore carry the carousel_apps row id as _id, not the apps row id.
        sAppsForCarouselProjectionMap = new HashMap<>(sAppsProjectionMap);
        sAppsForCarouselProjectionMap.put("_id", "carousel_apps._id");
        sAppsForCarouselProjectionMap.put("carousel_id", "carousel_id");
        sAppsForCarouselProjectionMap.put("ca_sort_order", "ca_sort_order");

        // Only three columns are exposed, although the table also stores app_id and package_name.
        sAppSemiIntegratedAppsProjectionMap = new HashMap<>();
        sAppSemiIntegratedAppsProjectionMap.put("_id", "_id");
        sAppSemiIntegratedAppsProjectionMap.put("application_id", "application_id");
        sAppSemiIntegratedAppsProjectionMap.put("json_blob", "json_blob");
    }

    /**
     * synchronized so that concurrent binder threads on first access end up sharing a single
     * helper instance.
     */
    private synchronized DatabaseHelper getDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(getContext(), DATABASE_NAME_FORMAT);
        }
        return mDbHelper;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returns true without opening the database, which defers schema creation and upgrades to the
     * first request.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Deletes rows from the table chosen by the URI and returns the count SQLite reports.
     * Collection URIs pass selection and arguments through, and a null selection deletes every
     * row, which the sync methods use to clear a table. Of the id URIs, only apps/# adds the
     * caller's selection to the _id test. A URI that matches nothing, apps_for_carousel included,
     * falls out of the switch and returns 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        AccountAuthenticator.checkCallerClover(getContext());

        int count = 0;
        long id = -1;
        DatabaseHelper dbHelper = getDbHelper();
        if (dbHelper == null) {
            return count;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case APPS:
                // Each statement runs in its own transaction. endTransaction in finally commits
                // only if setTransactionSuccessful was reached, so an exception rolls the delete
                // back.
                db.beginTransaction();
                try {
                    count = db.delete("apps", selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case APPS_ID:
                id = ContentUris.parseId(uri);
                // For apps/7 with selection "installed=1" the clause becomes "_id=7 AND
                // (installed=1)". The parentheses keep an OR in the caller's text from escaping
                // the _id test. An empty or null selection leaves just "_id=7".
                String appClause = (!TextUtils.isEmpty(selection)) ? " AND (" + selection + ')' : "";
                db.beginTransaction();
                try {
                    count = db.delete("apps", "_id=" + id + appClause, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case APP_USB_DEVICE:
                db.beginTransaction();
                try {
                    count = db.delete("app_usb_device", selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case APP_USB_DEVICE_ID:
                id = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    // Selection and its arguments are dropped for this URI, so only the id decides
                    // which row goes.
                    count = db.delete("app_usb_device", "_id=" + id, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case CAROUSEL_NAMES:
                db.beginTransaction();
                try {
                    count = db.delete("carousel_names", selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case CAROUSEL_NAMES_ID:
                id = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.delete("carousel_names", "_id=" + id, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case CAROUSEL_APPS:
                db.beginTransaction();
                try {
                    count = db.delete("carousel_apps", selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case CAROUSEL_APPS_ID:
                id = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.delete("carousel_apps", "_id=" + id, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case SEMI_INTEGRATED_APPS:
                db.beginTransaction();
                try {
                    count = db.delete("semi_integrated_apps", selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case SEMI_INTEGRATED_APPS_ID:
                id = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.delete("semi_integrated_apps", "_id=" + id, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
        }

        return count;
    }

    /**
     * apps_for_carousel reports the same directory type as apps because it returns many app rows.
     * Unknown URIs throw here, unlike delete, which returns zero for them.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case APPS:
            case APPS_FOR_CAROUSEL_ID:
                return "vnd.android.cursor.dir/apps";
            case APPS_ID:
                return "vnd.android.cursor.item/apps";
            case APP_USB_DEVICE:
                return "vnd.android.cursor.dir/app_usb_device";
            case APP_USB_DEVICE_ID:
                return "vnd.android.cursor.item/app_usb_device";
            case CAROUSEL_NAMES:
                return "vnd.android.cursor.dir/carousel_names";
            case CAROUSEL_NAMES_ID:
                return "vnd.android.cursor.item/carousel_names";
            case CAROUSEL_APPS:
                return "vnd.android.cursor.dir/app_carousels";
            case CAROUSEL_APPS_ID:
                return "vnd.android.cursor.item/app_carousels";
            case SEMI_INTEGRATED_APPS:
                return "vnd.android.cursor.dir/app_semi_integrated";
            case SEMI_INTEGRATED_APPS_ID:
                return "vnd.android.cursor.item/app_semi_integrated";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Writes a batch in one transaction, so either every row lands or, on an exception, none does.
     * Null entries are skipped. The result is values.length whatever was skipped, updated or
     * inserted. carousel_names, apps_for_carousel and all id URIs are rejected.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        AccountAuthenticator.checkCallerClover(getContext());

        DatabaseHelper dbHelper = getDbHelper();
        if (dbHelper == null) {
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case APPS:
                db.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        if (cv != null) {
                            long rowId = 0;
                            // Update an existing app with the same id, otherwise insert it
                            String appId = cv.getAsString("id");
                            if (!TextUtils.isEmpty(appId)) {
                                // update returns the number of rows changed, so 0 means no row has
                                // that id. An entry without an id skips the update and is always
                                // inserted. Two entries with id "A" in one batch on an emptied
                                // table insert the first and then overwrite it with the second.
                                rowId = db.update("apps", cv, "id=?", new String[]{appId});
                            }
                            if (rowId == 0) {
                                // SQLiteDatabase.insert returns -1 instead of throwing when a row
                                // cannot be written. The result is ignored, so such a row is
                                // dropped and the batch still commits.
                                db.insert("apps", null, cv);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case APP_USB_DEVICE:
                db.beginTransaction();
                try {
                    // Replace all devices, skipping duplicates within the batch
                    db.delete("app_usb_device", null, null);
                    for (ContentValues cv : values) {
                        if (cv != null) {
                            // The lookup sees rows inserted earlier in this same transaction, so a
                            // repeated package, vendor and product triple finds its first copy and
                            // is skipped. For example, entries (pkgA, 1234, 5), (pkgA, 1234, 5)
                            // and (pkgA, 1234, 6) leave two rows.
                            Cursor c = db.query("app_usb_device", null,
                                    String.format(Locale.US, "%s = ? AND %s = ? AND %s = ?", "app_package_name",
                                            "vendor_id", "product_id"),
                                    new String[]{cv.getAsString("app_package_name"), cv.getAsString("vendor_id"),
                                            cv.getAsString("product_id")}, null, null, null, null);
                            // A null cursor also skips the insert. The separate close below
                            // releases the cursor whether or not a match was found.
                            if (c != null && c.getCount() == 0) {
                                db.insert("app_usb_device", null, cv);
                            }
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case CAROUSEL_APPS:
                db.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        if (cv != null) {
                            // A row is updated only when the entry carries an _id.
                            // syncCarouselApps never sets one, so its entries always fall through
                            // to insert.
                            String rowKey = cv.getAsString("_id");
                            long rowId = !TextUtils.isEmpty(rowKey)
                                    ? db.update("carousel_apps", cv, "_id=?", new String[]{rowKey}) : 0;
                            if (rowId == 0) {
                                db.insert("carousel_apps", null, cv);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case SEMI_INTEGRATED_APPS:
                db.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        if (cv != null) {
                            // convertSemiIntegratedAppToValues sets no _id, so its batches always
                            // insert, into a table syncSemiIntegratedApps has just cleared.
                            String rowKey = cv.getAsString("_id");
                            long rowId = !TextUtils.isEmpty(rowKey)
                                    ? db.update("semi_integrated_apps", cv, "_id=?", new String[]{rowKey}) : 0;
                            if (rowId == 0) {
                                db.insert("semi_integrated_apps", null, cv);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
        return values.length;
    }

    /**
     * Inserts one row and returns its content URI, built on the matching AppsContract constant. Id
     * URIs and unknown URIs throw IllegalArgumentException. When no positive row id results,
     * SQLException is thrown instead of returning a URI. Only carousel_names, carousel_apps and
     * semi_integrated_apps inserts notify observers from here.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        AccountAuthenticator.checkCallerClover(getContext());

        long rowId = -1;

        Uri insertUri = null;
        DatabaseHelper dbHelper = getDbHelper();
        if (dbHelper == null) {
            return insertUri;
        }


        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case APPS:
                db.beginTransaction();
                try {
                    String packageName = values.getAsString("package_name");
                    // Figure out if an existing app is trying to be inserted.
                    if (!TextUtils.isEmpty(packageName)) {
                        // update returns a count of changed rows, not a row id, so a positive
                        // count is replaced by the _id of the row holding this package name.
                        // Package "p" already stored at _id 12 gives a count of 1, then rowId 12
                        // and a URI ending in /12.
                        rowId = db.update("apps", values, "package_name=?", new String[]{packageName});
                        if (rowId > 0) {
                            rowId = DatabaseUtils.longForQuery(db, "SELECT _id FROM apps WHERE package_name=?", new String[]{packageName});
                        }
                    } else {
                        // With no package name there is nothing to match on, so the values always
                        // go in as a new row.
                        rowId = 0;
                    }

                    // Insert a new app if no existing row was updated
                    if (rowId == 0) {
                        // insertOrThrow raises SQLException when the row cannot be written, for
                        // instance when developer_id, declared NOT NULL, is missing. The finally
                        // block then rolls the transaction back.
                        rowId = db.insertOrThrow("apps", null, values);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    insertUri = ContentUris.withAppendedId(AppsContract.Apps.CONTENT_URI, rowId);
                }
                break;
            case APPS_ID:
                throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
            case APP_USB_DEVICE:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("app_usb_device", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    insertUri = ContentUris.withAppendedId(AppsContract.AppUsbDevice.CONTENT_URI, rowId);
                }
                break;
            case APP_USB_DEVICE_ID:
                throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
            case CAROUSEL_NAMES:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("carousel_names", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    insertUri = ContentUris.withAppendedId(AppsContract.CarouselNames.CONTENT_URI, rowId);
                    final Context context = getContext();
                    // Observers registered on this collection URI, including cursors that query
                    // returned for it, are told to reload.
                    context.getContentResolver().notifyChange(uri, null);
                }
                break;
            case CAROUSEL_NAMES_ID:
                throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
            case CAROUSEL_APPS:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("carousel_apps", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    insertUri = ContentUris.withAppendedId(AppsContract.CarouselApps.CONTENT_URI, rowId);
                    final Context context = getContext();
                    context.getContentResolver().notifyChange(uri, null);
                }
                break;
            case CAROUSEL_APPS_ID:
                throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
            case SEMI_INTEGRATED_APPS:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("semi_integrated_apps", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    insertUri = ContentUris.withAppendedId(AppsContract.SemiIntegratedApps.CONTENT_URI, rowId);
                    final Context context = getContext();
                    context.getContentResolver().notifyChange(uri, null);
                }
                break;
            case SEMI_INTEGRATED_APPS_ID:
                throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
        // Reached when no positive row id was obtained for the matched table.
        if (insertUri == null) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return insertUri;
    }

    /**
     * The URI picks the table, or the apps and carousel join, plus its projection map. Id URIs add
     * an _id restriction through appendWhere, and the caller's selection, arguments and sortOrder
     * are applied on top. Unlike the write methods, it runs no caller check.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        DatabaseHelper dbHelper = getDbHelper();
        if (dbHelper == null) {
            return null;
        }

        long id;
        switch (sUriMatcher.match(uri)) {
            case APPS_FOR_CAROUSEL_ID:
                // Inner join on the app's id string. An app with no carousel_apps row is left out,
                // and an app listed in two carousels appears once per carousel_id. Filtering by
                // carousel must come through selection, since this URI has no id segment.
                qb.setTables("apps JOIN carousel_apps ON (apps.id = carousel_apps.app_id)");
                qb.setProjectionMap(sAppsForCarouselProjectionMap);
                break;
            case APPS:
                qb.setTables("apps");
                qb.setProjectionMap(sAppsProjectionMap);
                break;
            case APPS_ID:
                qb.setTables("apps");
                qb.setProjectionMap(sAppsProjectionMap);
                id = ContentUris.parseId(uri);
                if (id >= 0) {
                    // appendWhere ANDs this with the caller's selection. A negative id adds no
                    // restriction, so the whole table would be covered.
                    qb.appendWhere("_id=" + id);
                }
                break;
            case APP_USB_DEVICE:
                qb.setTables("app_usb_device");
                qb.setProjectionMap(sAppUsbDeviceProjectionMap);
                break;
            case APP_USB_DEVICE_ID:
                qb.setTables("app_usb_device");
                qb.setProjectionMap(sAppUsbDeviceProjectionMap);
                id = ContentUris.parseId(uri);
                if (id >= 0) {
                    qb.appendWhere("_id=" + id);
                }
                break;
            case CAROUSEL_NAMES:
                qb.setTables("carousel_names");
                qb.setProjectionMap(sAppCarouselNamesProjectionMap);
                break;
            case CAROUSEL_NAMES_ID:
                qb.setTables("carousel_names");
                qb.setProjectionMap(sAppCarouselNamesProjectionMap);
                id = ContentUris.parseId(uri);
                if (id >= 0) {
                    qb.appendWhere("_id=" + id);
                }
                break;
            case CAROUSEL_APPS:
                qb.setTables("carousel_apps");
                qb.setProjectionMap(sAppCarouselAppsProjectionMap);
                break;
            case CAROUSEL_APPS_ID:
                qb.setTables("carousel_apps");
                qb.setProjectionMap(sAppCarouselAppsProjectionMap);
                id = ContentUris.parseId(uri);
                if (id >= 0) {
                    qb.appendWhere("_id=" + id);
                }
                break;
            case SEMI_INTEGRATED_APPS:
                qb.setTables("semi_integrated_apps");
                qb.setProjectionMap(sAppSemiIntegratedAppsProjectionMap);
                break;
            case SEMI_INTEGRATED_APPS_ID:
                qb.setTables("semi_integrated_apps");
                qb.setProjectionMap(sAppSemiIntegratedAppsProjectionMap);
                id = ContentUris.parseId(uri);
                if (id >= 0) {
                    qb.appendWhere("_id=" + id);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

        // Asks for the writable database even for reads, so the first query may create or upgrade
        // the database file.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = qb.query(db, // DB reference
                projection, // Projection
                selection, // Where clause
                selectionArgs, // Where clause params
                null, // No group clause
                null, // No having clause
                sortOrder); // Sort order
        // Ties the cursor to the requested URI, so a notifyChange on that URI, such as the one
        // insert sends for carousel_names, prompts observers to requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Only apps and app_usb_device can be updated, with or without an id. Every other URI, the
     * carousel and semi-integrated ones included, throws IllegalArgumentException. Id URIs combine
     * _id with the caller's selection the way delete does for apps/#. Returns the number of
     * changed rows and sends no notification.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        AccountAuthenticator.checkCallerClover(getContext());

        long id;
        int count = 0;
        DatabaseHelper dbHelper = getDbHelper();
        if (dbHelper == null) {
            return count;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case APPS:
                db.beginTransaction();
                try {
                    count = db.update("apps", values, selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case APPS_ID:
                id = ContentUris.parseId(uri);
                String appClause = (!TextUtils.isEmpty(selection)) ? " AND (" + selection + ')' : "";
                db.beginTransaction();
                try {
                    count = db.update("apps", values, "_id=" + id + appClause, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case APP_USB_DEVICE:
                db.beginTransaction();
                try {
                    count = db.update("app_usb_device", values, selection, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case APP_USB_DEVICE_ID:
                id = ContentUris.parseId(uri);
                String usbClause = (!TextUtils.isEmpty(selection)) ? " AND (" + selection + ')' : "";
                db.beginTransaction();
                try {
                    count = db.update("app_usb_device", values, "_id=" + id + usbClause, selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    /**
     * onCreate lays down the full version-17 schema for a new file. onUpgrade applies every step
     * above the stored version in order, and onDowngrade discards all tables and rebuilds them.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Used both by onCreate and by the version-3 upgrade step. The statement already includes
         * open_app_market_if_not_installed, which is why the version-12 step skips files that got
         * the table from it.
         */
        private static final String CREATE_APP_USB_DEVICES_SQL = "CREATE TABLE IF NOT EXISTS app_usb_device (_id INTEGER PRIMARY KEY,app_package_name TEXT NOT NULL,vendor_id INT,product_id INT,open_app_market_if_not_installed INT DEFAULT 0)";

        DatabaseHelper(Context context, String database_name) {
            super(context, database_name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(CREATE_APP_USB_DEVICES_SQL);
            // developer_id is the only NOT NULL column in apps without a default, so every
            // inserted row must supply it. The id column holding the app identifier is neither
            // unique nor indexed; bulkInsert and syncAppInstall match on it with plain WHERE
            // clauses.
            db.execSQL("CREATE TABLE IF NOT EXISTS apps (_id INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT,name TEXT,package_name TEXT,app_domain TEXT DEFAULT NULL,approved INT DEFAULT 0,activation_url TEXT DEFAULT NULL,billing_start_time TIMESTAMP,description TEXT DEFAULT NULL,developer_id TEXT NOT NULL,eula TEXT DEFAULT NULL,filename_icon TEXT DEFAULT NULL,filename_icon_large TEXT DEFAULT NULL,filename_icon_small TEXT DEFAULT NULL,install_count INT DEFAULT 0,installed INT NOT NULL DEFAULT 0,paid_app_has_trial INT NOT NULL DEFAULT 1,permission_customer_read INT DEFAULT 0,permission_customer_write INT DEFAULT 0,permission_employees_read INT DEFAULT 0,permission_employees_write INT DEFAULT 0,permission_inventory_read INT DEFAULT 0,permission_inventory_write INT DEFAULT 0,permission_merchant_read INT DEFAULT 0,permission_merchant_write INT DEFAULT 0,permission_orders_read INT DEFAULT 0,permission_orders_write INT DEFAULT 0,permission_payments_read INT DEFAULT 0,permission_payments_write INT DEFAULT 0,permission_mid_read INT DEFAULT 0,privacy_policy TEXT DEFAULT NULL,product_type TEXT DEFAULT NULL,published INT DEFAULT 0,smart_receipt_text TEXT DEFAULT NULL,smart_receipt_url TEXT DEFAULT NULL,system_app INT DEFAULT 0,approval_status TEXT DEFAULT NULL,tagline TEXT DEFAULT NULL,video_url TEXT DEFAULT NULL,site_url TEXT DEFAULT NULL,support_phone_hours TEXT DEFAULT NULL,support_phone TEXT,support_email TEXT,support_url TEXT,modules TEXT,permission_process_cards INT DEFAULT 0,sort_order INT DEFAULT 0,developer_name TEXT,subscription_text TEXT,metered_text TEXT,json_blob TEXT ,editor_pick INT DEFAULT 0 ,popularity INT DEFAULT 0,first_published_time TIMESTAMP );"
            );
            // New files get carousel_names with its label columns directly. Upgraded files get the
            // same table through the version-13 and version-14 steps.
            createCarouselTables(db);
            createSemiIntegratedAppsTable(db);
        }

        /**
         * Each block runs when the stored version is below the one that introduced the change, so
         * a file at version 9 runs the steps for 10 through 17 in order. Blocks in try/catch log a
         * failed statement and carry on, so a column that already exists does not stop the
         * upgrade. In the other blocks an SQLiteException leaves onUpgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            ALog.i(this, "Upgrading database from version %s to %s", oldVersion, newVersion);

            if (oldVersion < 2) {
                // ALTER TABLE
                try {
                    // These statements share one try block, so if one fails, the rest of the block
                    // is skipped rather than retried.
                    db.execSQL("ALTER TABLE apps ADD COLUMN approval_status TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE apps ADD COLUMN tagline TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE apps ADD COLUMN video_url TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE apps ADD COLUMN site_url TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE apps ADD COLUMN support_phone_hours TEXT DEFAULT NULL");
                } catch (SQLiteException e) {
                    ALog.w(this, e, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
                }
            }

            if (oldVersion < 3) {
                try {
                    db.execSQL(CREATE_APP_USB_DEVICES_SQL);
                } catch (SQLiteException e) {
                    ALog.e(this, e, "Upgrades failed from %d to %d", oldVersion, newVersion);
                }
            }

            // Clear the cached apps so they are fetched again
            if (oldVersion < 5) {
                try {
                    db.execSQL("DELETE FROM apps");
                } catch (SQLiteException e) {
                    ALog.e(this, e, "Upgrades failed from %d to %d", oldVersion, newVersion);
                }
            }

            if (oldVersion < 6) {
                try {
                    db.execSQL("ALTER TABLE apps ADD COLUMN permission_process_cards INT DEFAULT 0");
                    db.execSQL("ALTER TABLE apps ADD COLUMN modules TEXT DEFAULT NULL");
                } catch (SQLiteException e) {
                    ALog.w(this, e, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
                }
            }

            if (oldVersion < 8) {
                db.execSQL("ALTER TABLE apps ADD COLUMN permission_mid_read INT DEFAULT 0");
            }

            if (oldVersion < 9) {
                db.execSQL("ALTER TABLE apps ADD COLUMN sort_order INT DEFAULT 0");
            }

            if (oldVersion < 10) {
                db.execSQL("ALTER TABLE apps ADD COLUMN developer_name TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE apps ADD COLUMN subscription_text TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE apps ADD COLUMN metered_text TEXT DEFAULT NULL");
            }

            if (oldVersion < 11) {
                db.execSQL("ALTER TABLE apps ADD COLUMN json_blob TEXT DEFAULT NULL");
            }

            // The lower bound matters: a file older than version 3 got app_usb_device from
            // CREATE_APP_USB_DEVICES_SQL in the step above, which already has this column, and
            // adding it again would fail. From 2 the table is created with the column and this
            // step is skipped; from 7 the column is added here.
            if (oldVersion >= 3 && oldVersion < 12) {
                db.execSQL("ALTER TABLE app_usb_device ADD COLUMN open_app_market_if_not_installed INT DEFAULT 0");
            }

            if (oldVersion < 13) {
                // Creates carousel_names without the two label columns, which the version-14 step
                // then adds. From version 12 both steps run, and the resulting table matches what
                // createCarouselNamesTable builds.
                createCarouselTables13(db);
            }

            if (oldVersion < 14) {
                db.execSQL("ALTER TABLE carousel_names ADD COLUMN carousel_result_label TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE carousel_names ADD COLUMN view_all_btn_label TEXT DEFAULT NULL");
            }

            if (oldVersion < 15) {
                // CREATE TABLE IF NOT EXISTS makes this a no-op when the table is already present.
                createSemiIntegratedAppsTable(db);
            }

            if (oldVersion < 16) {
                try {
                    db.execSQL("ALTER TABLE apps ADD COLUMN editor_pick INT DEFAULT 0");
                } catch (SQLiteException e) {
                    ALog.w(this, e, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
                }
            }

            if (oldVersion < 17) {
                try {
                    db.execSQL("ALTER TABLE apps ADD COLUMN popularity INT DEFAULT 0");
                    db.execSQL("ALTER TABLE apps ADD COLUMN first_published_time TIMESTAMP");
                } catch (SQLiteException e) {
                    ALog.w(this, e, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
                }
            }
        }

        /**
         * Runs when the stored version is above DATABASE_VERSION. All five tables are dropped and
         * an empty schema is rebuilt, so every cached row is lost.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            ALog.w(this, "Downgrading database from version %d to %d, which will destroy all old data", oldVersion, newVersion);
            db.execSQL("DROP TABLE IF EXISTS apps");
            db.execSQL("DROP TABLE IF EXISTS app_usb_device");
            db.execSQL("DROP TABLE IF EXISTS carousel_apps");
            db.execSQL("DROP TABLE IF EXISTS carousel_names");
            db.execSQL("DROP TABLE IF EXISTS semi_integrated_apps");
            onCreate(db);
        }

    }

    /**
     * Rewrites each cached app's installed flag and current subscription from a list of (package
     * name, subscription id) pairs. All apps are read through the provider and rebuilt from
     * json_blob, then each is reset to not installed with no subscription. A matching package
     * marks it installed and selects the subscription whose id equals the pair's second element.
     * Each app is written back by id with the new installed value and json_blob, and observers get
     * one notification at the end. A null list writes nothing.
     */
    public static void syncAppInstall(Context context, List<Pair<String, String>> list) {

        List<App> appInstalledList = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(AppsContract.Apps.CONTENT_URI, null, null, null, null);
        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();

                while (!c.isAfterLast()) {

                    String jsonBlob = c.getString(c.getColumnIndexOrThrow("json_blob"));
                    String appName = c.getString(c.getColumnIndexOrThrow("name"));
                    String appId = c.getString(c.getColumnIndexOrThrow("id"));
                    // Rows without json_blob are skipped, so their installed flag is not touched
                    // below. A blob the App constructor rejects with IllegalArgumentException is
                    // logged and skipped too.
                    if (!TextUtils.isEmpty(jsonBlob)) {
                        try {
                            appInstalledList.add(new App(jsonBlob));
                        } catch (IllegalArgumentException e) {
                            ALog.e(AppsProvider.class, "Error in AppsProvider.syncAppInstall(), parsing json_blob for app with appId: %s, appName: %s", appId, appName);
                        }
                    }
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) c.close();
        }

        if (list != null) {
            ContentValues values;

            for (App app : appInstalledList) {
                values = new ContentValues();
                values.put("id", app.getId());
                // Resetting first means an app whose package is missing from the list ends up
                // uninstalled. With the list [("pkg.a", "S2")] and cached apps pkg.a
                // (subscriptions S1, S2) and pkg.b, pkg.a ends installed with S2 current and pkg.b
                // uninstalled with none.
                values.put("installed", 0);
                app.setInstalled(false);
                app.setCurrentSubscription(null);

                for (Pair<String, String> item : list) {
                    String packageName = item.first;
                    // item.first must be non-null because equals is called on it. If several pairs
                    // name the same package, a later pair replaces the current subscription only
                    // when its id matches one of the app's subscriptions.
                    if (packageName.equals(app.getPackageName())) {

                        app.setInstalled(true);
                        values.put("installed", 1);
                        String subscriptionId = item.second;

                        if (app.getAvailableSubscriptions() != null) {
                            for (AppSubscription subscription : app.getAvailableSubscriptions()) {
                                if (subscription.getId().equals(subscriptionId)) {
                                    app.setCurrentSubscription(subscription);
                                }
                            }
                        }
                    }
                }

                // json_blob is regenerated so the stored JSON carries the same installed state and
                // current subscription as the columns.
                values.put("json_blob", app.getJSONObject().toString());
                // Goes through the provider's update, which runs the caller check. Every row
                // sharing this app id receives the same values.
                cr.update(AppsContract.Apps.CONTENT_URI, values, "id=?", new String[]{app.getId()});
            }

            // Passing false for syncToNetwork keeps this a local change notification.
            cr.notifyChange(AppsContract.Apps.CONTENT_URI, null, false);
        }
    }

    /**
     * Replaces the whole app and USB-device cache with appList. A null or empty list returns
     * before anything is deleted, so the existing cache stays. Otherwise both tables are cleared
     * and the apps are written in one bulkInsert. Their USB devices, gathered across all apps, go
     * to syncUsbDevices, and the apps URI is notified once.
     */
    public static void syncApps(Context context, List<App> appList, String currencyCode) {

        if (appList == null || appList.isEmpty()) return;

        context.getContentResolver().delete(AppsContract.Apps.CONTENT_URI, null, null);
        context.getContentResolver().delete(AppsContract.AppUsbDevice.CONTENT_URI, null, null);

        List<ContentValues> appValues = new ArrayList<>();
        List<AppUsbDevice> usbDeviceList = new ArrayList<>();
        for (App app : appList) {
            ContentValues cv = convertAppToValues(context, currencyCode, app);

            appValues.add(cv);
            if (app.getUsbDevices() != null) {
                usbDeviceList.addAll(app.getUsbDevices());
            }
        }

        // The table was just emptied, so bulkInsert's update by id only hits rows inserted earlier
        // in this batch. A repeated app id therefore keeps one row, holding the later entry's
        // values.
        context.getContentResolver().bulkInsert(AppsContract.Apps.CONTENT_URI, appValues.toArray(new ContentValues[0]));
        syncUsbDevices(context, usbDeviceList);

        context.getContentResolver().notifyChange(AppsContract.Apps.CONTENT_URI, null, false);
    }

    /**
     * Same pattern as syncApps for the semi-integrated table: a null or empty list leaves it
     * untouched. Otherwise the table is cleared, refilled in one bulkInsert and notified once.
     */
    public static void syncSemiIntegratedApps(Context context, List<App> appList, String currencyCode) {

        if (appList == null || appList.isEmpty()) return;

        context.getContentResolver().delete(AppsContract.SemiIntegratedApps.CONTENT_URI, null, null);

        List<ContentValues> appValues = new ArrayList<>();
        for (App app : appList) {
            ContentValues cv = convertSemiIntegratedAppToValues(context, currencyCode, app);

            appValues.add(cv);
        }

        context.getContentResolver().bulkInsert(AppsContract.SemiIntegratedApps.CONTENT_URI, appValues.toArray(new ContentValues[0]));

        context.getContentResolver().notifyChange(AppsContract.SemiIntegratedApps.CONTENT_URI, null, false);
    }

    /**
     * Clears carousel_names and carousel_apps, then for each carousel inserts its name row and
     * uses that row's new _id as the carousel_id of its member apps. If a name row gets _id 40 and
     * its apps are A and B, carousel_apps gains (A, 40) and (B, 40), each with its app's sort
     * order as ca_sort_order. AUTOINCREMENT does not reuse ids freed by the delete.
     */
    public static void syncCarouselApps(Context context, List<AppCarousel> appCarouselList) {
        if (appCarouselList == null || appCarouselList.isEmpty()) return;

        context.getContentResolver().delete(AppsContract.CarouselNames.CONTENT_URI, null, null);
        context.getContentResolver().delete(AppsContract.CarouselApps.CONTENT_URI, null, null);

        Uri insertUri;
        for (AppCarousel appCarousel : appCarouselList) {
            // Insert a new record. CarouselName
            insertUri = context.getContentResolver().insert(AppsContract.CarouselNames.CONTENT_URI, getCarouselNamesValues(appCarousel));
            // parseId reads the new carousel_names _id from the last segment of the URI that
            // insert returned.
            long carouselNameId = ContentUris.parseId(insertUri);

            List<ContentValues> values = new ArrayList<>();
            ContentValues cv;
            for (Reference reference : appCarousel.getCarouselApps()) {
                // reference points to a single app in the carousel
                App appRef = new App(reference.getJSONObject());
                // Only the reference's id and sort order reach the stored row; the carousel link
                // comes from carouselNameId.
                cv = convertAppToCarouselAppValues(appRef, carouselNameId);
                values.add(cv);
            }

            context.getContentResolver().bulkInsert(AppsContract.CarouselApps.CONTENT_URI,
                    values.toArray(new ContentValues[values.size()]));
        }
    }

    /**
     * Writes four columns, with the full App kept as JSON in json_blob. Through query, only
     * application_id and json_blob can be read back, not app_id or package_name.
     */
    private static ContentValues convertSemiIntegratedAppToValues(Context context, String currencyCode, App app) {
        ContentValues values = new ContentValues();

        values.put("app_id", app.getId());
        values.put("application_id", app.getApplicationId());
        values.put("package_name", app.getPackageName());
        values.put("json_blob", app.getJSONObject().toString());

        return values;
    }

    /**
     * Flattens an App into one apps row. Optional booleans keep three states: true and false
     * become 1 and 0, and an unset value is stored as SQL NULL rather than the column default, so
     * readers must treat NULL as unknown. installed and editor_pick instead collapse unset to 0.
     * The full App is also stored as JSON in json_blob, which syncAppInstall parses back.
     */
    private static ContentValues convertAppToValues(Context context, String currencyCode, App app) {
        ContentValues values = new ContentValues();

        values.put("id", app.getId());
        // getDeveloper() must be non-null; its id fills developer_id, which the schema requires,
        // and its name fills developer_name below.
        values.put("developer_id", app.getDeveloper().getId());
        values.put("package_name", app.getPackageName());
        values.put("name", app.getName());
        values.put("description", app.getDescription());
        values.put("app_domain", app.getAppDomain());
        values.put("approved", app.isNotNullApproved() ? (app.getApproved() ? 1 : 0) : null);
        values.put("activation_url", app.getActivationUrl());
        values.put("billing_start_time", app.getBillingStartTime());
        values.put("eula", app.getEula());


        values.put("filename_icon", app.getFilenameIcon());
        values.put("filename_icon_small", app.getFilenameIconSmall());
        values.put("filename_icon_large", app.getFilenameIconLarge());

        values.put("install_count", app.getInstallCount());
        values.put("installed", app.isNotNullInstalled() && app.getInstalled() ? 1 : 0);

        values.put("paid_app_has_trial", app.getPaidAppHasTrial() ? 1 : 0);
        values.put("permission_customer_read", app.isNotNullPermissionCustomersRead() ? (app.getPermissionCustomersRead() ? 1 : 0) : null);
        values.put("permission_customer_write", app.isNotNullPermissionCustomersWrite() ? (app.getPermissionCustomersWrite() ? 1 : 0) : null);
        values.put("permission_employees_read", app.isNotNullPermissionEmployeesRead() ? (app.getPermissionEmployeesRead() ? 1 : 0) : null);
        values.put("permission_employees_write", app.isNotNullPermissionEmployeesWrite() ? (app.getPermissionEmployeesWrite() ? 1 : 0) : null);
        values.put("permission_inventory_read", app.isNotNullPermissionInventoryRead() ? (app.getPermissionInventoryRead() ? 1 : 0) : null);
        values.put("permission_inventory_write", app.isNotNullPermissionInventoryWrite() ? (app.getPermissionInventoryWrite() ? 1 : 0) : null);
        values.put("permission_merchant_read", app.isNotNullPermissionMerchantRead() ? (app.getPermissionMerchantRead() ? 1 : 0) : null);
        values.put("permission_merchant_write", app.isNotNullPermissionMerchantWrite() ? (app.getPermissionMerchantWrite() ? 1 : 0) : null);
        values.put("permission_orders_read", app.isNotNullPermissionOrdersRead() ? (app.getPermissionOrdersRead() ? 1 : 0) : null);
        values.put("permission_orders_write", app.isNotNullPermissionOrdersWrite() ? (app.getPermissionOrdersWrite() ? 1 : 0) : null);
        values.put("permission_payments_read", app.isNotNullPermissionPaymentsRead() ? (app.getPermissionPaymentsRead() ? 1 : 0) : null);
        values.put("permission_payments_write", app.isNotNullPermissionPaymentsWrite() ? (app.getPermissionPaymentsWrite() ? 1 : 0) : null);
        values.put("permission_mid_read", app.isNotNullPermissionMidRead() ? (app.getPermissionMidRead() ? 1 : 0) : null);
        values.put("privacy_policy", app.getPrivacyPolicy());
        // Enum columns store the constant's name(); product_type is NULL when unset.
        values.put("product_type", app.getProductType() == null ? null : app.getProductType().name());

        values.put("published", app.isNotNullPublished() ? (app.getPublished() ? 1 : 0) : null);
        values.put("smart_receipt_text", app.getSmartReceiptText());
        values.put("smart_receipt_url", app.getSmartReceiptUrl());
        values.put("support_email", app.getSupportEmail());
        values.put("support_url", app.getSupportUrl());
        values.put("support_phone", app.getSupportPhone());
        values.put("system_app", app.isNotNullSystemApp() ? (app.getSystemApp() ? 1 : 0) : null);

        // name() is called here without a null check, so getApprovalStatus() must return a value.
        values.put("approval_status", app.getApprovalStatus().name());

        values.put("tagline", app.getTagline());
        values.put("video_url", app.getVideoUrl());
        values.put("site_url", app.getSiteUrl());
        values.put("support_phone_hours", app.getSupportPhoneHours());
        values.put("sort_order", app.getSortOrder());
        values.put("developer_name", app.getDeveloper().getName());

        values.put("editor_pick", app.isNotNullEditorPick() && app.getEditorPick() ? 1 : 0);
        values.put("popularity", app.getPopularity());
        values.put("first_published_time", app.getFirstPublishedTime());

        // Metered text is computed first because getSubscriptionText uses it to decide whether the
        // free multi-subscription label is shown.
        String meteredText = getMeteredText(context, app, currencyCode);
        String subscriptionsText = getSubscriptionText(context, app, currencyCode, meteredText);

        values.put("subscription_text", subscriptionsText);
        values.put("metered_text", meteredText);

        values.put("json_blob", app.getJSONObject().toString());

        // With no modules the key is left out. An insert then leaves the column NULL, while an
        // update by id keeps the value already stored.
        if (app.getModules() != null) {
            JSONArray modArray = new JSONArray();
            for (Module mod : app.getModules()) {
                modArray.put(mod.getJSONObject());
            }
            values.put("modules", modArray.toString());
        }

        values.put("permission_process_cards", app.isNotNullPermissionProcessCards() ? (app.getPermissionProcessCards() ? 1 : 0) : null);
        return values;
    }

    /**
     * Upserts a single app without clearing anything: insert on the apps URI updates the row with
     * the same package name or adds one. Each of the app's USB devices is deleted by its package,
     * vendor and product triple, then re-inserted, so that triple ends with one row carrying the
     * new flag. Devices missing from the app's list are left in place.
     */
    public static void syncApp(Context context, App app, String currencyCode) {

        if (app == null) return;

        List<AppUsbDevice> usbDeviceList = new ArrayList<>();
        ContentValues cv = convertAppToValues(context, currencyCode, app);

        if (app.getUsbDevices() != null) {
            usbDeviceList.addAll(app.getUsbDevices());
        }

        context.getContentResolver().insert(AppsContract.Apps.CONTENT_URI, cv);
        for (AppUsbDevice usbDevice : usbDeviceList) {
            ContentValues dcv = new ContentValues();
            dcv.put("app_package_name", usbDevice.getPackageName());
            dcv.put("vendor_id", usbDevice.getVendorId());
            dcv.put("product_id", usbDevice.getProductId());
            dcv.put("open_app_market_if_not_installed", usbDevice.getOpenAppMarketIfNotInstalled());
            // delete on the collection URI passes this selection and its arguments through
            // unchanged.
            context.getContentResolver().delete(AppsContract.AppUsbDevice.CONTENT_URI,
                    "app_package_name=? AND vendor_id=? AND product_id=?",
                    new String[]{dcv.getAsString("app_package_name"), dcv.getAsString("vendor_id"),
                            dcv.getAsString("product_id")});
            context.getContentResolver().insert(AppsContract.AppUsbDevice.CONTENT_URI, dcv);
        }
    }

    /**
     * Builds the subscription line for an app's listing from its subscriptions, sorted cheapest
     * first. It returns null when there are none or only one at amount 0. With several, it quotes
     * the cheapest price, and with exactly one, that plan's price.
     */
    private static String getSubscriptionText(Context context, App app, String currencyCode, String meteredText) {

        String subscriptionsDescription = null;

        List<AppSubscription> availableSubscriptions = app.getAvailableSubscriptions();
        if (availableSubscriptions != null) {

            List<AppSubscription> subscriptions = new ArrayList<>(app.getAvailableSubscriptions());
            sortSubscriptionsByAmount(subscriptions);
            if (subscriptions.size() <= 0 ||
                    onlyHasZeroAmountSubscription(subscriptions)) {
                // No paid subscriptions to describe
            } else if (subscriptions.size() > 1) {
                // After sorting, index 0 is the cheapest. With amounts 500 and 0, the sort gives 0
                // then 500, and 0 formats as the free string. The result is then the multi-free
                // text when there is no metered text, and null when there is.
                String priceStr = formatPriceForSubscription(currencyCode, subscriptions.get(0), context);
                if (priceStr.equals(context.getString(R.string.free))) {
                    // Only show free if metered text has not been set
                    subscriptionsDescription = (meteredText == null) ? context.getString(R.string.pricing_subscription_multi_free) : null;
                } else {
                    subscriptionsDescription = context.getString(R.string.pricing_subscription_multi, priceStr);
                }
            } else {
                // Exactly one subscription with a nonzero amount reaches this branch, since the
                // zero case returned null above.
                subscriptionsDescription = context.getString(R.string.pricing_subscription_single,
                        formatPriceForSubscription(currencyCode, subscriptions.get(0), context));
            }
        }

        return subscriptionsDescription;
    }

    /**
     * Returns the generic metered pricing string when the app has at least one metered plan, and
     * null otherwise. No amount is formatted.
     */
    private static String getMeteredText(Context context, App app, String currencyCode) {
        List<AppMetered> meteredList = app.getAvailableMetereds();
        return (meteredList != null && meteredList.size() > 0) ? context.getString(R.string.pricing_metered_multi) : null;
    }

    /**
     * Sorts the list in place, ascending by the Long amount; amounts must be non-null for
     * compareTo.
     */
    private static void sortSubscriptionsByAmount(List<AppSubscription> subscriptions) {
        Collections.sort(subscriptions, new Comparator<AppSubscription>() {
            @Override
            public int compare(AppSubscription l, AppSubscription r) {
                return l.getAmount().compareTo(r.getAmount());
            }
        });
    }

    /**
     * True only for a list of size one whose amount unboxes to 0. Two zero-priced subscriptions
     * give false.
     */
    private static boolean onlyHasZeroAmountSubscription(List<AppSubscription> subscriptions) {
        return (subscriptions.size() == 1 && subscriptions.get(0).getAmount() == 0);
    }

    private static String formatPriceForSubscription(String currencyCode, AppSubscription subscription, Context context) {
        // Passes the subscription's amount to formatPriceForCountryAndAmount, so 0 yields the free
        // string.
        return formatPriceForCountryAndAmount(currencyCode, subscription.getAmount(), context);
    }

    private static String formatPriceForMetered(String currencyCode, AppMetered metered, Context context) {
        // Formats a metered plan's amount with the same rules as a subscription's.
        return formatPriceForCountryAndAmount(currencyCode, metered.getAmount(), context);
    }

    /**
     * currencyCode becomes the country of a Locale with no language, so Currency.getInstance
     * returns that region's currency; "US" gives USD. A code Currency does not accept as a country
     * raises IllegalArgumentException. A zero price yields the free string instead of a formatted
     * amount, and price must be non-null to unbox.
     */
    private static String formatPriceForCountryAndAmount(String currencyCode, Long price, Context context) {
        Locale locale = new Locale("", currencyCode);
        Currency priceCurrency = Currency.getInstance(locale);
        return (price == 0 ? context.getString(R.string.free) : CurrencyUtils.longToAmountString(priceCurrency, price));
    }


    /**
     * Builds one row per device and hands them to bulkInsert, which clears app_usb_device and
     * drops repeated package, vendor and product triples. A null or empty list returns early and
     * leaves the table as syncApps' earlier delete left it.
     */
    private static void syncUsbDevices(Context context, List<AppUsbDevice> usbDevices) {

        if (usbDevices == null || usbDevices.isEmpty()) return;

        List<ContentValues> values = new ArrayList<>();

        for (AppUsbDevice usbDevice : usbDevices) {
            ContentValues cv = new ContentValues();
            cv.put("app_package_name", usbDevice.getPackageName());
            cv.put("vendor_id", usbDevice.getVendorId());
            cv.put("product_id", usbDevice.getProductId());
            cv.put("open_app_market_if_not_installed", usbDevice.getOpenAppMarketIfNotInstalled());
            values.add(cv);
        }

        context.getContentResolver().bulkInsert(AppsContract.AppUsbDevice.CONTENT_URI,
                values.toArray(new ContentValues[values.size()]));
    }

    /**
     * Builds the carousel tables as they stood at version 13; the two label columns on
     * carousel_names are left to the version-14 step.
     */
    private static void createCarouselTables13(SQLiteDatabase db) {
        createCarouselNamesTableV13(db);
        createCarouselAppsTable(db);
    }

    /**
     * Builds the carousel tables in their current shape for a new database.
     */
    private static void createCarouselTables(SQLiteDatabase db) {
        createCarouselNamesTable(db);
        createCarouselAppsTable(db);
    }

    /**
     * Earlier layout of carousel_names: only _id, display name and sort order.
     */
    private static void createCarouselNamesTableV13(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder(1024);
        builder.append("CREATE TABLE IF NOT EXISTS ").append("carousel_names").append(" ( ").append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append("carousel_display_name").append(" TEXT, ").append("cn_sort_order").append(" INTEGER").append(");");
        db.execSQL(builder.toString());
    }

    /**
     * Current layout of carousel_names, with the result label and the view-all button label added.
     */
    private static void createCarouselNamesTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder(1024);
        builder.append("CREATE TABLE IF NOT EXISTS ").append("carousel_names").append(" ( ").append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append("carousel_display_name").append(" TEXT, ").append("cn_sort_order").append(" INTEGER, ").append("carousel_result_label").append(" TEXT, ").append("view_all_btn_label").append(" TEXT").append(");");
        db.execSQL(builder.toString());
    }

    /**
     * Creates carousel_apps and an index on (carousel_id, ca_sort_order), which covers lookups
     * filtered by carousel and ordered within it. IF NOT EXISTS on both statements lets this run
     * on a file that already has them.
     */
    private static void createCarouselAppsTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder(1024);
        builder.append("CREATE TABLE IF NOT EXISTS ").append("carousel_apps").append(" ( ").append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append("app_id").append(" TEXT, ").append("carousel_id").append(" INTEGER, ").append("ca_sort_order").append(" INTEGER").append(");");

        db.execSQL(builder.toString());
        builder.setLength(0); // empty out this StringBuilder ready to build up the next statement...
        builder.append("CREATE INDEX IF NOT EXISTS ").append("carousel_apps").append("_carousel_app_idx").append(" ON ").append("carousel_apps").append(" (").append("carousel_id").append(", ").append("ca_sort_order").append(");");

        db.execSQL(builder.toString());
    }

    /**
     * semi_integrated_apps has the same name at creation and upgrade, so both onCreate and the
     * version-15 step call this.
     */
    private static void createSemiIntegratedAppsTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder(1024);
        builder.append("CREATE TABLE IF NOT EXISTS ").append("semi_integrated_apps").append(" ( ").append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ").append("app_id").append(" TEXT, ").append("application_id").append(" TEXT, ").append("package_name").append(" TEXT, ").append("json_blob").append(" TEXT").append(");");

        db.execSQL(builder.toString());
    }

    /**
     * Links one app to one carousel row; the app's own sort order sets its position within that
     * carousel.
     */
    private static ContentValues convertAppToCarouselAppValues(App app, long carouselId) {
        final ContentValues values = new ContentValues();

        values.put("app_id", app.getId());
        values.put("carousel_id", carouselId);
        values.put("ca_sort_order", app.getSortOrder());

        return values;
    }

    /**
     * One carousel_names row per carousel; insert on that URI assigns the _id that
     * syncCarouselApps then reads back.
     */
    private static ContentValues getCarouselNamesValues(AppCarousel ac) {
        final ContentValues values = new ContentValues();

        values.put("carousel_display_name", ac.getDisplayName());
        values.put("cn_sort_order", ac.getSortOrder());
        values.put("carousel_result_label", ac.getResultLabel());
        values.put("view_all_btn_label", ac.getViewAllButton());

        return values;
    }
}
