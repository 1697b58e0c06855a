/*
 * Serves a SQLite database of app records, support code seeds, app permissions and app USB device
 * entries as a ContentProvider, with a UriMatcher mapping each content URI to one table. Each of
 * query, insert, bulkInsert, update and delete first runs the AccountAuthenticator caller check.
 * Each then gets the shared DatabaseHelper, which is created lazily, and runs any write inside a
 * transaction before notifying observers of the change. Static helpers query the provider through
 * a ContentResolver and turn app rows into AndroidAppInfo objects. DatabaseHelper builds the
 * schema at version 8 and upgrades older files by adding each missing column or table in turn.
 */
package com.calvotro.engine.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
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

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.core.AndroidAppInfo;
import com.calvotro.engine.authenticator.AccountAuthenticator;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppInfoProvider extends ContentProvider {

	/**
	 * File name handed to SQLiteOpenHelper as is; no formatting is applied to it.
	 */
	private static final String DATABASE_NAME_FORMAT = "appinfo.db";

	/**
	 * Raising this runs DatabaseHelper.onUpgrade with the stored version as oldVersion, so a new
	 * schema step needs both an oldVersion < N block there and the same change in onCreate.
	 */
	private static final int DATABASE_VERSION = 8;

	/**
	 * Match codes returned by sUriMatcher; the _ID variants match a path with a trailing numeric
	 * segment, which ContentUris.parseId reads back as the row _id.
	 */
	private static final int APPINFO = 1;
	private static final int APPINFO_ID = 2;
	private static final int SUPPORT_CODE_SEED = 3;
	private static final int SUPPORT_CODE_SEED_ID = 4;
	private static final int APP_PERMISSION = 5;
	private static final int APP_USB_DEVICE = 6;

	/**
	 * With NO_MATCH, an unregistered URI yields -1 and reaches the default branch. That branch
	 * throws IllegalArgumentException in getType, bulkInsert, insert, query and update, while
	 * delete has no default and just returns 0.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Projection maps limit query columns to the listed names, each mapped to itself. A null
	 * projection selects every mapped column, and a requested plain column missing from its map
	 * makes SQLiteQueryBuilder reject the query.
	 */
	private static final Map<String, String> sAppInfoProjectionMap;
	private static final Map<String, String> sSupportCodeSeedProjectionMap;
	private static final Map<String, String> sAppPermissionProjectionMap;
	private static final Map<String, String> sAppUsbDeviceProjectionMap;

	static {
		// Every table gets a directory path, but only apps and support_code_seed also get a /#
		// item path, so permission and USB device rows can't be addressed by id.
		sUriMatcher.addURI("com.calvotro.apps", "apps", APPINFO);
		sUriMatcher.addURI("com.calvotro.apps", "apps/#", APPINFO_ID);
		sUriMatcher.addURI("com.calvotro.apps", "support_code_seed", SUPPORT_CODE_SEED);
		sUriMatcher.addURI("com.calvotro.apps", "support_code_seed/#", SUPPORT_CODE_SEED_ID);
		sUriMatcher.addURI("com.calvotro.apps", "app_permissions", APP_PERMISSION);
		sUriMatcher.addURI("com.calvotro.apps", "app_usb_device", APP_USB_DEVICE);

		// Built in a local map and then wrapped as unmodifiable; the other three maps stay plain
		// HashMaps.
		Map<String, String> map = new HashMap<String, String>();
		map.put("_id", "_id");
		map.put("uuid", "uuid");
		map.put("name", "name");
		map.put("package", "package");
		map.put("date", "date");
		map.put("version_code", "version_code");
		map.put("version_name", "version_name");
		map.put("apk_url", "apk_url");
		map.put("hash", "hash");
		map.put("details_url", "details_url");
		map.put("current_version_code", "current_version_code");
		map.put("download_manager_id", "download_manager_id");
		map.put("download_complete", "download_complete");
		map.put("local_file_path", "local_file_path");
		map.put("deleted", "deleted");
		map.put("launchable", "launchable");
		map.put("sort_order", "sort_order");
		map.put("system_app", "system_app");

		// Columns added by upgrade steps 5 and 8 in onUpgrade, so on an upgraded file they exist
		// only if those ALTER TABLE statements succeeded.
		map.put("developer_id", "developer_id");
		map.put("support_phone", "support_phone");
		map.put("support_email", "support_email");
		map.put("support_url", "support_url");
		map.put("isv_blacklisted", "isv_blacklisted");

		sAppInfoProjectionMap = Collections.unmodifiableMap(map);

		sSupportCodeSeedProjectionMap = new HashMap<String, String>();
		sSupportCodeSeedProjectionMap.put("_id", "_id");
		sSupportCodeSeedProjectionMap.put("id", "id");
		sSupportCodeSeedProjectionMap.put("merchant_id", "merchant_id");
		sSupportCodeSeedProjectionMap.put("developer_id", "developer_id");
		sSupportCodeSeedProjectionMap.put("seed", "seed");

		sAppPermissionProjectionMap = new HashMap<String, String>();
		sAppPermissionProjectionMap.put("app_uuid", "app_uuid");
		sAppPermissionProjectionMap.put("app_package", "app_package");
		sAppPermissionProjectionMap.put("permission", "permission");

		sAppUsbDeviceProjectionMap = new HashMap<String, String>();
		sAppUsbDeviceProjectionMap.put("app_uuid", "app_uuid");
		sAppUsbDeviceProjectionMap.put("app_package", "app_package");
		sAppUsbDeviceProjectionMap.put("vendor_id", "vendor_id");
		sAppUsbDeviceProjectionMap.put("product_id", "product_id");
		sAppUsbDeviceProjectionMap.put("open_app_market_if_not_installed", "open_app_market_if_not_installed");
	}

	/**
	 * Created on the first call to getDbHelper rather than in onCreate; the method is synchronized
	 * so concurrent binder threads end up sharing one helper.
	 */
	private DatabaseHelper mDbHelper = null;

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

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Runs before the helper is fetched, so whatever the check enforces applies ahead of any
		// database work; the other write methods and query start the same way.
		AccountAuthenticator.checkCallerClover(getContext());

		DatabaseHelper dbh = getDbHelper();
		if (dbh == null) return 0;
		SQLiteDatabase db = dbh.getWritableDatabase();
		int count = 0;
		// A URI matching none of these cases leaves count at 0, so nothing is deleted and no
		// change is broadcast.
		switch (sUriMatcher.match(uri)) {
			case APPINFO:
				db.beginTransaction();
				try {
					count = db.delete("apps", where, whereArgs);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			case APPINFO_ID:
				long appinfoId = ContentUris.parseId(uri);
				db.beginTransaction();
				try {
					// For an item URI such as apps/42 with where "deleted=1", the clause becomes
					// "_id=42 AND (deleted=1)". The parentheses keep an OR in the caller's clause
					// from widening the match beyond row 42.
					count = db.delete("apps", "_id=" + appinfoId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			case SUPPORT_CODE_SEED:
				db.beginTransaction();
				try {
					count = db.delete("support_code_seed", where, whereArgs);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			case SUPPORT_CODE_SEED_ID:
				long supportCodeSeedId = ContentUris.parseId(uri);
				db.beginTransaction();
				try {
					count = db.delete("support_code_seed", "_id=" + supportCodeSeedId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			case APP_PERMISSION:
				db.beginTransaction();
				try {
					count = db.delete("app_permissions", where, whereArgs);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			case APP_USB_DEVICE:
				db.beginTransaction();
				try {
					count = db.delete("app_usb_device", where, whereArgs);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
		}

		// Notifies only when a row was removed; the false argument means the change is not pushed
		// to a sync adapter.
		if (count > 0) getContext().getContentResolver().notifyChange(uri, null, false);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Types follow the dir/item convention, one per registered path.
		switch (sUriMatcher.match(uri)) {
			case APPINFO:
				return "vnd.android.cursor.dir/app";
			case APPINFO_ID:
				return "vnd.android.cursor.item/app";
			case SUPPORT_CODE_SEED:
				return "vnd.android.cursor.dir/supportcodeseeds";
			case SUPPORT_CODE_SEED_ID:
				return "vnd.android.cursor.item/supportcodeseeds";
			case APP_PERMISSION:
				return "vnd.android.cursor.dir/app_permissions";
			case APP_USB_DEVICE:
				return "vnd.android.cursor.dir/app_usb_device";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		AccountAuthenticator.checkCallerClover(getContext());

		DatabaseHelper dbh = getDbHelper();
		if (dbh == null) return 0;
		SQLiteDatabase db = dbh.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
			case APPINFO: {
				db.beginTransaction();
				// Carried over between rows: a row without a package is only inserted if the previous row wrote nothing
				long rowId = 0;
				try {
					for (int i = 0; i < values.length; i++) {
						if (values[i] == null) {
							continue;
						}

						// update returns the number of rows changed, at most 1 because package is
						// UNIQUE. When it is 0 the row is inserted instead, and db.insert returns
						// the new _id, or -1 on failure rather than throwing.
						String appPackage = values[i].getAsString("package");
						if (!TextUtils.isEmpty(appPackage)) {
							rowId = db.update("apps", values[i], "package=?", new String[]{appPackage});
						}
						if (rowId == 0) {
							rowId = db.insert("apps", null, values[i]);
						}

					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				// Notifies the whole apps directory once, after the transaction ends, whether or
				// not any row changed.
				getContext().getContentResolver().notifyChange(AppInfoContract.AppInfo.CONTENT_URI, null, false);
				break;
			}
			case APPINFO_ID:
				throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
			case APP_PERMISSION: {
				db.beginTransaction();
				try {
					for (int i = 0; i < values.length; i++) {
						if (values[i] == null) {
							continue;
						}
						// CONFLICT_REPLACE on the (app_package, permission) key makes re-sending
						// an existing pair replace that row rather than abort the batch.
						db.insertWithOnConflict("app_permissions", null, values[i], SQLiteDatabase.CONFLICT_REPLACE);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				getContext().getContentResolver().notifyChange(AppInfoContract.AppPermission.CONTENT_URI, null, false);
				break;
			}
			case APP_USB_DEVICE: {
				db.beginTransaction();
				try {
					for (int i = 0; i < values.length; i++) {
						if (values[i] == null) {
							continue;
						}
						// Same replace rule, keyed on (app_package, vendor_id, product_id).
						db.insertWithOnConflict("app_usb_device", null, values[i], SQLiteDatabase.CONFLICT_REPLACE);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				getContext().getContentResolver().notifyChange(AppInfoContract.AppUsbDevice.CONTENT_URI, null, false);
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown Uri " + uri);
		}

		// Reports the array length, which also counts null entries that were skipped.
		return values.length;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values) {
		AccountAuthenticator.checkCallerClover(getContext());

		DatabaseHelper dbh = getDbHelper();
		if (dbh == null) return null;

		SQLiteDatabase db = dbh.getWritableDatabase();


		Uri outUri = null;
		long rowId = 0;
		switch (sUriMatcher.match(uri)) {
			case APPINFO: {
				db.beginTransaction();
				try {
					// The package value is treated as the natural key: an existing row with that
					// package is updated in place, otherwise a new row is inserted.
					String appPackage = values.getAsString("package");
					if (!TextUtils.isEmpty(appPackage)) {
						// update yields a count, not an id, so when a row with this package exists
						// the following query fetches its real _id for the returned URI.
						rowId = db.update("apps", values, "package=?", new String[]{appPackage});
						if (rowId > 0) {
							rowId = DatabaseUtils.longForQuery(db, "SELECT _id FROM apps WHERE package=?", new String[]{appPackage});
						}
					}
					if (rowId == 0) {
						// insertOrThrow throws on a constraint failure, such as a missing NOT NULL
						// column. setTransactionSuccessful is then skipped and endTransaction
						// rolls the transaction back.
						rowId = db.insertOrThrow("apps", null, values);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				if (rowId > 0) {
					outUri = ContentUris.withAppendedId(AppInfoContract.AppInfo.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(outUri, null, false);
				}
				break;
			}
			case APPINFO_ID:
				throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
			case SUPPORT_CODE_SEED: {
				db.beginTransaction();
				try {
					// id and seed are UNIQUE ON CONFLICT REPLACE, so inserting a seed with an
					// existing id deletes the old row and stores the new one under a fresh _id.
					rowId = db.insertOrThrow("support_code_seed", null, values);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				if (rowId > 0) {
					outUri = ContentUris.withAppendedId(AppInfoContract.SupportCodeSeed.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(outUri, null, false);
				}
				break;
			}
			case SUPPORT_CODE_SEED_ID:
				throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
			case APP_PERMISSION: {
				db.beginTransaction();
				try {
					// These tables declare no _id column, so the id appended to the returned URI
					// is SQLite's implicit rowid.
					rowId = db.insertWithOnConflict("app_permissions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				if (rowId > 0) {
					outUri = ContentUris.withAppendedId(AppInfoContract.AppPermission.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(outUri, null, false);
				}
				break;
			}
			case APP_USB_DEVICE: {
				db.beginTransaction();
				try {
					rowId = db.insertWithOnConflict("app_usb_device", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				if (rowId > 0) {
					outUri = ContentUris.withAppendedId(AppInfoContract.AppUsbDevice.CONTENT_URI, rowId);
					getContext().getContentResolver().notifyChange(outUri, null, false);
				}
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown Uri " + uri);

		}

		// rowId is still 0, or -1 from a failed insertWithOnConflict, when nothing was written; in
		// that case SQLException is thrown instead of a null being returned.
		if (rowId > 0) {
			return outUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		AccountAuthenticator.checkCallerClover(getContext());

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		DatabaseHelper dbh = getDbHelper();
		if (dbh == null) return null;

		// Only sets the table and projection map here; the statement itself is run after the
		// switch.
		switch (sUriMatcher.match(uri)) {
			case APPINFO:
				qb.setTables("apps");
				qb.setProjectionMap(sAppInfoProjectionMap);
				break;
			case APPINFO_ID:
				qb.setTables("apps");
				qb.setProjectionMap(sAppInfoProjectionMap);
				long appId = ContentUris.parseId(uri);
				if (appId >= 0) {
					qb.appendWhere("_id=" + appId);
				}
				break;
			case SUPPORT_CODE_SEED:
				qb.setTables("support_code_seed");
				qb.setProjectionMap(sSupportCodeSeedProjectionMap);
				break;
			case SUPPORT_CODE_SEED_ID:
				qb.setTables("support_code_seed");
				qb.setProjectionMap(sSupportCodeSeedProjectionMap);
				long seedId = ContentUris.parseId(uri);
				if (seedId >= 0) {
					qb.appendWhere("_id=" + seedId);
				}
				break;
			case APP_PERMISSION:
				qb.setTables("app_permissions");
				qb.setProjectionMap(sAppPermissionProjectionMap);
				break;
			case APP_USB_DEVICE:
				qb.setTables("app_usb_device");
				qb.setProjectionMap(sAppUsbDeviceProjectionMap);
				break;
			default:
				throw new IllegalArgumentException("Unknown Uri " + uri);
		}

		// Opening the database here runs DatabaseHelper.onCreate or onUpgrade on first use, when
		// the file is new or older than DATABASE_VERSION.
		SQLiteDatabase db = dbh.getWritableDatabase();
		// No groupBy or having. SQLiteQueryBuilder combines any appendWhere id clause with the
		// caller's selection, giving for example "(_id=42) AND (name=?)".
		Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Registers for changes on this URI and its descendants, so a cursor from apps reloads
		// after insert notifies apps/42.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}


	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		AccountAuthenticator.checkCallerClover(getContext());

		DatabaseHelper dbh = getDbHelper();
		if (dbh == null) return 0;
		SQLiteDatabase db = dbh.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri)) {
			case APPINFO: {
				db.beginTransaction();
				try {
					count = db.update("apps", values, where, whereArgs);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			}
			case APPINFO_ID: {
				long appId = ContentUris.parseId(uri);
				db.beginTransaction();
				try {
					// Builds the id clause the same way as delete, e.g. apps/7 with where
					// "deleted=0" gives "_id=7 AND (deleted=0)".
					count = db.update("apps", values, "_id=" + appId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			}
			case SUPPORT_CODE_SEED: {
				db.beginTransaction();
				try {
					count = db.update("support_code_seed", values, where, whereArgs);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			}
			case SUPPORT_CODE_SEED_ID: {
				long appId = ContentUris.parseId(uri);
				db.beginTransaction();
				try {
					count = db.update("support_code_seed", values, "_id=" + appId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			}
			// Rows in these two tables change only through insert or bulkInsert with
			// CONFLICT_REPLACE, or through delete.
			case APP_PERMISSION: {
				throw new IllegalArgumentException("Invalid Uri for update: " + uri);
			}
			case APP_USB_DEVICE: {
				throw new IllegalArgumentException("Invalid Uri for update: " + uri);
			}
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null, false);
		}

		return count;
	}

	/**
	 * Loads every app row through the resolver. The result is null, not an empty list, when the
	 * table is empty or no cursor comes back, and the cursor is closed in finally.
	 */
	public static List<AndroidAppInfo> getAndroidAppInfos(Context context) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(AppInfoContract.AppInfo.CONTENT_URI, null, null, null, null, null);
			return getAppInfoListFromCursor(c);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * package is UNIQUE in apps, so at most one row matches; null is returned when none does.
	 */
	public static AndroidAppInfo getAndroidAppInfo(Context context, String packageName) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(AppInfoContract.AppInfo.CONTENT_URI, null, "package=?", new String[]{packageName},
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return getAppInfoFromCursor(cursor);
			}
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Reads the current row by column name. getColumnIndexOrThrow throws if a column is absent,
	 * which cannot happen for the null projection used by both callers, since that selects every
	 * column in sAppInfoProjectionMap.
	 */
	private static AndroidAppInfo getAppInfoFromCursor(Cursor cursor) {
		AndroidAppInfo pApp = new AndroidAppInfo();
		pApp.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
		pApp.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		pApp.packageName = cursor.getString(cursor.getColumnIndexOrThrow("package"));

		pApp.date = new Timestamp(new Date().getTime());
		// The date column is read as a long and used as epoch milliseconds.
		pApp.date.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("date")));

		pApp.versionCode = cursor.getInt(cursor.getColumnIndexOrThrow("current_version_code"));
		pApp.versionCode = cursor.getInt(cursor.getColumnIndexOrThrow("version_code"));
		pApp.versionName = cursor.getString(cursor.getColumnIndexOrThrow("version_name"));

		pApp.apkUrl = cursor.getString(cursor.getColumnIndexOrThrow("apk_url"));
		pApp.detailsUrl = cursor.getString(cursor.getColumnIndexOrThrow("details_url"));
		pApp.hash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
		// Flag columns count as true only when the stored value is exactly 1; 0, NULL or any other
		// number reads as false.
		pApp.systemApp = cursor.getInt(cursor.getColumnIndexOrThrow("system_app")) == 1;
		pApp.developerUuid = cursor.getString(cursor.getColumnIndexOrThrow("developer_id"));
		pApp.supportEmail = cursor.getString(cursor.getColumnIndexOrThrow("support_email"));
		pApp.supportPhone = cursor.getString(cursor.getColumnIndexOrThrow("support_phone"));
		pApp.supportUrl = cursor.getString(cursor.getColumnIndexOrThrow("support_url"));
		pApp.isvBlacklisted = cursor.getInt(cursor.getColumnIndexOrThrow("isv_blacklisted")) == 1;
		return pApp;
	}


	/**
	 * Walks the cursor from its first row to past the last. Returns null for a null or empty
	 * cursor, otherwise a list presized to the row count.
	 */
	private static List<AndroidAppInfo> getAppInfoListFromCursor(Cursor cursor) {
		List<AndroidAppInfo> apps = null;
		if (cursor != null && cursor.getCount() > 0) {
			apps = new ArrayList<AndroidAppInfo>(cursor.getCount());
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				apps.add(getAppInfoFromCursor(cursor));
				cursor.moveToNext();
			}
		}
		return apps;
	}

	/**
	 * Counts rows behind any URI this provider serves by asking for "count(*) AS count".
	 * SQLiteQueryBuilder passes a projection containing AS through the projection map unchanged.
	 * Returns 0 when no cursor or no row comes back.
	 */
	public static int getCount(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{"count(*) AS count"}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Opens one outer transaction on the shared database so each operation's own begin and end
	 * nest inside it. An exception from any operation skips setTransactionSuccessful and rolls
	 * back the whole batch.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		DatabaseHelper databaseHelper = getDbHelper();
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Owns the schema: onCreate builds all four tables at the current version, and onUpgrade
	 * brings older files forward one step at a time.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * A new row whose id or seed matches an existing row replaces that row instead of failing.
		 */
		private static final String CREATE_SUPPORT_CODE_SEED_SQL = "CREATE TABLE IF NOT EXISTS support_code_seed ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "id TEXT UNIQUE ON CONFLICT REPLACE,"
				+ "merchant_id TEXT NOT NULL,"
				+ "developer_id TEXT NOT NULL,"
				+ "seed TEXT UNIQUE ON CONFLICT REPLACE)";

		/**
		 * Composite key gives one row per package and permission; app_uuid is stored but is not
		 * part of the key.
		 */
		private static final String CREATE_APP_PERMISSION_SQL = "CREATE TABLE IF NOT EXISTS app_permissions ("
				+ "app_uuid TEXT NOT NULL,"
				+ "app_package TEXT NOT NULL,"
				+ "permission TEXT NOT NULL,"
				+ "PRIMARY KEY (app_package,permission)"
				+ ")";

		/**
		 * One row per package and USB vendor/product pair; the market flag defaults to 0 when
		 * omitted.
		 */
		private static final String CREATE_APP_USB_DEVICE_SQL = "CREATE TABLE IF NOT EXISTS app_usb_device ("
				+ "app_uuid TEXT NOT NULL,"
				+ "app_package TEXT NOT NULL,"
				+ "vendor_id INT NOT NULL,"
				+ "product_id INT NOT NULL,"
				+ "open_app_market_if_not_installed INT NOT NULL DEFAULT 0,"
				+ "PRIMARY KEY (app_package,vendor_id,product_id)"
				+ ")";

		DatabaseHelper(Context context, String dbName) {
			super(context, dbName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_SUPPORT_CODE_SEED_SQL);

			db.execSQL(CREATE_APP_PERMISSION_SQL);

			db.execSQL(CREATE_APP_USB_DEVICE_SQL);

			// package NOT NULL UNIQUE is what lets insert and bulkInsert use update-by-package
			// before inserting.
			db.execSQL("CREATE TABLE IF NOT EXISTS apps ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "uuid TEXT,"
					+ "name TEXT NOT NULL,"
					+ "package TEXT NOT NULL UNIQUE,"
					+ "date TEXT NOT NULL,"
					+ "version_code INT NOT NULL,"
					+ "version_name TEXT NOT NULL,"
					+ "apk_url TEXT NOT NULL,"
					+ "hash TEXT NOT NULL,"
					+ "details_url TEXT,"
					+ "current_version_code INT NOT NULL DEFAULT 0,"
					+ "download_manager_id INT DEFAULT NULL,"
					+ "download_complete INT DEFAULT 0,"
					+ "local_file_path TEXT DEFAULT NULL,"
					+ "deleted BOOLEAN NOT NULL DEFAULT 0,"
					+ "launchable BOOLEAN NOT NULL DEFAULT 1,"
					+ "sort_order INT DEFAULT 0,"
					+ "system_app INT DEFAULT 0,"
					+ "developer_id TEXT,"
					+ "support_phone TEXT,"
					+ "support_email TEXT,"
					+ "support_url TEXT,"
					+ "isv_blacklisted BOOLEAN NOT NULL DEFAULT 0"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each step is guarded by oldVersion < N, so a file at version 3, for example, runs
			// steps 4 through 8 in order. Most steps catch SQLiteException and continue, so a step
			// that fails, such as adding a column that already exists, does not block the later
			// ones.
			ALog.i(this,"Upgrading database from version %s to %s", oldVersion, newVersion);
			if(oldVersion<2){
				try {
					db.execSQL("ALTER TABLE apps ADD COLUMN sort_order INT DEFAULT 0");
				} catch (SQLiteException e) {
					ALog.w(this, e, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
				}
			}
			if (oldVersion < 3) {
				try {
					db.execSQL("ALTER TABLE apps ADD COLUMN uuid TEXT");
				} catch (SQLiteException e) {
					ALog.w(this, e, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
				}
			}
			if (oldVersion < 4) {
				try {
					db.execSQL("ALTER TABLE apps ADD COLUMN system_app INT DEFAULT 0");
				} catch (SQLiteException e) {
					ALog.w(this, e, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
				}
			}
			if (oldVersion < 5) {
				// All five statements share one try, so a failure at any of them skips the rest of
				// this step, including creating support_code_seed.
				try {
					db.execSQL("ALTER TABLE apps ADD COLUMN developer_id TEXT");
					db.execSQL("ALTER TABLE apps ADD COLUMN support_phone TEXT");
					db.execSQL("ALTER TABLE apps ADD COLUMN support_email TEXT");
					db.execSQL("ALTER TABLE apps ADD COLUMN support_url TEXT");
					db.execSQL(CREATE_SUPPORT_CODE_SEED_SQL);
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
			}
			if (oldVersion < 6) {
				try {
					db.execSQL(CREATE_APP_PERMISSION_SQL);
				} catch (SQLiteException e) {
					ALog.w(this, e, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
				}
			}
			if (oldVersion < 7) {
				try {
					db.execSQL(CREATE_APP_USB_DEVICE_SQL);
				} catch (SQLiteException e) {
					ALog.w(this, e, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
				}
			}
			if (oldVersion < 8) {
				try {
					// Rows that already exist take the default of 0.
					db.execSQL("ALTER TABLE apps ADD COLUMN isv_blacklisted INT DEFAULT 0");
				} catch (SQLiteException e) {
					ALog.w(this, e, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
				}
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			ALog.e(this, new RuntimeException().fillInStackTrace(), "Downgrade not supported (from %d to %d), but pretending it is to avoid crash here, this shouldn't really happen", oldVersion, newVersion);
		}
	}
}
