/*
 * Serves a single cardread table through a ContentProvider that supports insert, query and update,
 * and accepts both the whole-table URI and single-row URIs. All operations share one lazily
 * created SQLiteOpenHelper, whatever the calling URI. Every data call first runs
 * AccountAuthenticator.checkCallerClover. Inserts and changed updates notify observers, and query
 * cursors register for those notifications. An update that sets processed to true is skipped when
 * the matching row is already processed.
 */
package com.calvotro.engine.providers;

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
import com.calvotro.common.cardreader.CardReadContract;
import com.calvotro.engine.authenticator.AccountAuthenticator;

import java.util.HashMap;
import java.util.Map;

public class CardReadProvider extends ContentProvider {

    /**
     * Raising DATABASE_VERSION makes the helper run onUpgrade, which drops every stored card read.
     */
    private static final String DATABASE_NAME = "cardread.db";
    private static final int DATABASE_VERSION = 1;

    private static final int CARDREAD = 1;
    private static final int CARDREAD_ID = 2;

    /**
     * Maps "cardread" to CARDREAD and "cardread/<number>" to CARDREAD_ID. The "#" wildcard only
     * matches a numeric segment, so non-numeric ids fall to NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("com.calvotro.cardread", "cardread", CARDREAD);
        sUriMatcher.addURI("com.calvotro.cardread", "cardread/#", CARDREAD_ID);
    }

    /**
     * Filled by the static block at the end of the class. SQLiteQueryBuilder rejects requested
     * columns that are missing from this map, so only the four table columns can be projected.
     */
    private static Map<String, String> sCardReadProjectionMap;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE constraint on uuid makes a second insert with the same uuid fail in
            // insertOrThrow instead of adding a duplicate row.
            db.execSQL("CREATE TABLE IF NOT EXISTS cardread ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid TEXT NOT NULL UNIQUE,"
                    + "processed BOOLEAN NOT NULL,"
                    + "time INT NOT NULL"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            ALog.w(this, "upgrading database from version %s to %s", oldVersion, newVersion);
            // Rebuilding the table discards all existing rows instead of migrating them.
            db.execSQL("DROP TABLE IF EXISTS cardread");
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade gets the same drop-and-recreate treatment as an upgrade.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    private DatabaseHelper dbHelper = null;
    /**
     * The uri argument is ignored, and one helper serves every caller. Synchronization ensures
     * that concurrent first calls from binder threads create only one helper.
     */
    private synchronized DatabaseHelper getDbHelper(Uri uri) {
        // Curently using one DB for all accounts
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(getContext(), DATABASE_NAME);
        }
        return dbHelper;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CARDREAD:
                return "vnd.android.cursor.dir/cardread";
            case CARDREAD_ID:
                return "vnd.android.cursor.item/cardread";
            default:
                throw new IllegalArgumentException("unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // The caller check runs before the database is touched, so a rejected caller never opens
        // or writes the file.
        AccountAuthenticator.checkCallerClover(getContext());
        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case CARDREAD_ID:
                throw new IllegalArgumentException("invalid URI for insert: " + uri);
            case CARDREAD:
                long rowId = 0;
                db.beginTransaction();
                try {
                    // insertOrThrow throws on a constraint violation. In that case
                    // setTransactionSuccessful is skipped, and endTransaction in the finally block
                    // rolls the insert back.
                    rowId = db.insertOrThrow("cardread", null, initialValues);
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    // The notification goes to the contract's row URI built from the new id, not
                    // to the URI the caller passed in.
                    Uri cardReadUri = ContentUris.withAppendedId(CardReadContract.CardRead.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(cardReadUri, null, false);
                    return cardReadUri;
                }
                throw new SQLException("failed to insert row into: " + uri);
            default:
                throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        AccountAuthenticator.checkCallerClover(getContext());
        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null) {
            return null;
        }
        // Reads use the writable database; update also calls the private query below on its own
        // transaction's database.
        return query(dbHelper.getWritableDatabase(), uri, projection, selection, selectionArgs, sortOrder);
    }

    private Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case CARDREAD:
                qb.setTables("cardread");
                qb.setProjectionMap(sCardReadProjectionMap);
                break;
            case CARDREAD_ID:
                qb.setTables("cardread");
                qb.setProjectionMap(sCardReadProjectionMap);
                // The matcher guarantees a numeric last segment here. The non-negative check keeps
                // a -1 from parseId from becoming an "_id=-1" filter.
                long uriId = ContentUris.parseId(uri);
                if (uriId >= 0) {
                    qb.appendWhere("_id=" + uriId);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown URI: " + uri);
        }

        // Registering the notification URI lets cursor observers refresh when insert or update
        // calls notifyChange on a matching URI.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        AccountAuthenticator.checkCallerClover(getContext());
        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // This is an idempotence guard: only the first matching row is inspected. For example,
            // with selection "uuid=?" and that row's processed already 1, the method returns 0,
            // writes nothing and sends no notification. The check is skipped when processed is
            // absent, false, or cannot be read as a boolean.
            if (Boolean.TRUE.equals(values.getAsBoolean("processed"))) {
                Cursor c = null;
                try {
                    c = query(db, uri, null, selection, selectionArgs, null);
                    if (c != null && c.moveToFirst()) {
                        boolean alreadyProcessed = (1 == c.getInt(c.getColumnIndexOrThrow("processed")));
                        if (alreadyProcessed) {
                            // The transaction is marked successful even though nothing was
                            // written, so the finally block commits cleanly and does not roll
                            // back.
                            db.setTransactionSuccessful();
                            return 0;
                        }
                    }
                }
                finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            int count = 0;
            switch (sUriMatcher.match(uri)) {
                case CARDREAD:
                    count = db.update("cardread", values, selection, selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                case CARDREAD_ID:
                    long cardReadId = ContentUris.parseId(uri);
                    // The id is combined with any caller selection. For example, ".../cardread/5"
                    // with selection "processed=0" becomes "_id=5 AND (processed=0)", and
                    // selectionArgs still bind only inside the caller's part.
                    String where = "_id=" + cardReadId + (!TextUtils.isEmpty(selection) ? " AND ("
                            + selection + ')' : "");
                    count = db.update("cardread", values, where, selectionArgs);
                    db.setTransactionSuccessful();
                    break;
                default:
                    throw new IllegalArgumentException("unknown URI: " + uri);
            }

            // Observers are notified only when at least one row changed, and on the incoming URI
            // rather than a per-row URI.
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null, false);
            }
            return count;
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion is not carried out: every URI returns 0 and the table is left unchanged.
        return 0;
    }

    @Override
    public boolean onCreate() {
        // No database work happens here; the helper and the database file are created on the first
        // data call.
        return true;
    }
    
    static {
        // This is an identity mapping, so each public column name is passed straight through to
        // the same SQL column.
        sCardReadProjectionMap = new HashMap<String,String>();
        sCardReadProjectionMap.put("_id", "_id");
        sCardReadProjectionMap.put("uuid", "uuid");
        sCardReadProjectionMap.put("processed", "processed");
        sCardReadProjectionMap.put("time", "time");
    }
}
