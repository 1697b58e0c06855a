/*
 * Keeps per-type counts of similar strings in a SQLite table behind a content provider, with
 * static helpers that read, bump and prune those counts through the content resolver. At creation
 * the provider looks up its own authority from the package manager and registers the table and
 * single-row URIs. It wraps each delete, insert and update in a transaction and notifies observers
 * when rows change. The helpers scan every row of a type and score each stored string against the
 * new one with the shared similarity strategy. insert adds one to the first row at or above the
 * threshold or else creates a row with count 1, getCount reads that row's count, and trim deletes
 * rows of a type last touched before a cutoff.
 */
package com.calvotro.engine.crash;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.ReflectiveToString;
import com.calvotro.engine.crash.SimilarityContract.Similarity;

import java.util.HashMap;

/**
 * <p>
 * A simple content provider responsible for the Similarity table.
 */
public class SimilarityProvider extends ContentProvider {
    /**
     * Created lazily by getDbHelper; shutdown closes it and clears it.
     */
    private DatabaseHelper dbHelper = null;

    private static final String DATABASE_NAME = "similarity.db";
    private static final int DATABASE_VERSION = 1;

    private static final int SIMILARITY = 1;
    private static final int SIMILARITY_ID = 2;

    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private Uri contentUri;

    /**
     * Shared by getCount and insert to score a new string against each stored one; both compare
     * the score with the caller's threshold.
     */
    private static SimilarityStrategy SIMILARITY_STRATEGY = new LevenshteinDistance();

    /**
     * Maps each table column to itself for the query builder; with the map set, a null projection
     * expands to these five columns.
     */
    private static final HashMap<String, String> SIMILARITY_PROJECTION = new HashMap<String, String>();

    static {
        SIMILARITY_PROJECTION.put(Similarity._ID,       Similarity._ID);
        SIMILARITY_PROJECTION.put(Similarity.TYPE,      Similarity.TYPE);
        SIMILARITY_PROJECTION.put(Similarity.STRING,    Similarity.STRING);
        SIMILARITY_PROJECTION.put(Similarity.COUNT,     Similarity.COUNT);
        SIMILARITY_PROJECTION.put(Similarity.TIME,      Similarity.TIME);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context context;

        DatabaseHelper(final Context context, final String databaseName) {
            // Passing DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade or onDowngrade when
            // the stored version differs.
            super(context, databaseName, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Similarity table
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Similarity.CONTENT_DIRECTORY + " ("
                    + Similarity._ID          + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Similarity.TYPE         + "  TEXT NOT NULL,"
                    + Similarity.STRING       + "  TEXT NOT NULL,"
                    + Similarity.COUNT        + " INTEGER NOT NULL,"
                    + Similarity.TIME         + " INTEGER NOT NULL" + ");");
            // The index on type serves the type-filtered queries that getCount, insert and trim
            // issue.
            db.execSQL("CREATE INDEX type_index ON " + Similarity.CONTENT_DIRECTORY + "(" + Similarity.TYPE + ");");
            // Remove the older trace count database
            try {
                // Runs only when this database is first created; a failure to remove the older
                // file is printed and does not stop creation.
                SQLiteDatabase.deleteDatabase(context.getDatabasePath("tracecount.db"));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            ALog.i(this, "upgrading database from version %s to %s, which will destroy all old data", oldVersion, newVersion);
            // Dropping and rebuilding means any version change leaves the table empty and loses
            // all stored counts.
            db.execSQL("DROP TABLE IF EXISTS " + Similarity.CONTENT_DIRECTORY + ";");
            db.execSQL("DROP INDEX IF EXISTS type_index;");
            this.onCreate(db);
        }

        /**
         * A downgrade is handled exactly like an upgrade.
         */
        @Override
        public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * <p>Fetches the singleton {@link DatabaseHelper} object.</p>
     * @param uri the {@link Uri} for the database you're requesting (unused)
     * @return the singleton {@link DatabaseHelper} object
     */
    private synchronized DatabaseHelper getDbHelper(Uri uri) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(getContext(), DATABASE_NAME);
        }
        return dbHelper;
    }

    @Override
    public boolean onCreate() {
        // The matcher is built from the authority declared for this provider, so the URIs it
        // accepts follow the package's manifest.
        contentUri = getContentUri(getContext());
        uriMatcher.addURI(contentUri.getAuthority(), Similarity.CONTENT_DIRECTORY, SIMILARITY);
        uriMatcher.addURI(contentUri.getAuthority(), Similarity.CONTENT_DIRECTORY + "/#", SIMILARITY_ID);
        return true;
    }

    private static Uri getContentUri(final Context context) {
        final ComponentName componentName = new ComponentName(context, SimilarityProvider.class);
        final String authority;
        try {
            final ProviderInfo providerInfo = context.getPackageManager().getProviderInfo(componentName, 0);
            if (providerInfo == null) {
                throw new IllegalArgumentException("provider not found!");
            }
            authority = providerInfo.authority;
            if (authority == null) {
                throw new IllegalArgumentException("authority not found");
            }
        } catch (final PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).path(Similarity.CONTENT_DIRECTORY).build();
    }

    //
    // BEGIN ContentProvider implementation
    //
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Deletes the rows matching the where clause across the table, or the single row whose ID
        // ends the URI, narrowed further by the clause. Other URIs delete nothing and return 0,
        // and observers of the URI are notified only when a row was removed.
        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null)
            return 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case SIMILARITY: {
                db.beginTransaction();
                try {
                    count = db.delete(Similarity.CONTENT_DIRECTORY, where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            break;
            case SIMILARITY_ID: {
                long id = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    // The caller's clause is ANDed inside parentheses so an OR within it cannot
                    // reach other rows. Example: .../similarity/7 with where "count>1" becomes
                    // "_id=7 AND (count>1)".
                    count = db.delete(Similarity.CONTENT_DIRECTORY,
                            Similarity._ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                            whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            break;
            default:
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Unknown URIs throw instead of returning null.
        switch (uriMatcher.match(uri)) {
            case SIMILARITY:
                return Similarity.CONTENT_TYPE;
            case SIMILARITY_ID:
                return Similarity.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("unhandled URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null)
            return null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the table URI accepts inserts. If insertOrThrow fails, for example on a missing NOT
        // NULL column, the SQLException propagates and the transaction ends without being marked
        // successful.
        switch (uriMatcher.match(uri)) {
            case SIMILARITY: {
                long rowId;
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow(Similarity.CONTENT_DIRECTORY, null, initialValues);
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    // The new row URI is built from the provider's own content URI rather than the
                    // incoming one, and it is the URI observers are told about.
                    Uri newUri = ContentUris.withAppendedId(contentUri, rowId);
                    getContext().getContentResolver().notifyChange(newUri, null, false);
                    return newUri;
                }
                throw new SQLException("insert failed, URI: " + uri);
            }
            case SIMILARITY_ID: {
                throw new IllegalArgumentException("cannot insert URI: " + uri);
            }
            default:
                throw new IllegalArgumentException("unhandled URI: " + uri);
        }
    }

    /**
     * <p>Returns the number of rows in the Similarity table.</p>
     *
     * @param context the {@link Context}
     * @param uri unused
     * @return the row count
     */
    public static int getCount(Context context, Uri uri) {
        Cursor c = null;
        try {
            // Asks for a single count(*) column through the resolver with no selection; a null or
            // empty cursor gives 0.
            c = context.getContentResolver().query(getContentUri(context), new String[] { "count(*) AS count" }, null, null, null);
            if (c == null || !c.moveToNext()) {
                return 0;
            }
            return c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null)
            return null;
        switch (uriMatcher.match(uri)) {
            case SIMILARITY: {
                qb.setTables(Similarity.CONTENT_DIRECTORY);
                qb.setProjectionMap(SIMILARITY_PROJECTION);
                break;
            }
            case SIMILARITY_ID: {
                qb.setTables(Similarity.CONTENT_DIRECTORY);
                qb.setProjectionMap(SIMILARITY_PROJECTION);
                long id = ContentUris.parseId(uri);
                if (id >= 0) {
                    // appendWhere adds the row filter to the builder's WHERE, which the query
                    // builder combines with any caller selection by AND.
                    qb.appendWhere(Similarity._ID + "=" + id);
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("unhandled URI: " + uri);
            }
        }
        // Getting the writable database also creates or upgrades it on first use, even when the
        // call is only a read.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the requested URI so that later change notifications from this
        // provider's writes refresh it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        DatabaseHelper dbHelper = getDbHelper(uri);
        int count = 0;
        if (dbHelper == null)
            return count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Unlike delete, update throws on an unmatched URI instead of returning 0.
        switch (uriMatcher.match(uri)) {
            case SIMILARITY: {
                db.beginTransaction();
                try {
                    count = db.update(Similarity.CONTENT_DIRECTORY, values, where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            break;
            case SIMILARITY_ID: {
                final long id = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    // Uses the same _id-plus-parenthesised-clause rule as delete.
                    count = db.update(Similarity.CONTENT_DIRECTORY,
                            values,
                            Similarity._ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                            whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            break;
            default:
                throw new IllegalArgumentException("unknown URI " + uri);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
        return count;
    }

    @SuppressLint("NewApi")
    @Override
    public void shutdown() {
        // Closing and nulling the helper means a later getDbHelper call opens a fresh one.
        super.shutdown();
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }
    //
    // END ContentProvider implementation
    //

    /**
     * <p>Returns the count for the first item that's similar to the specified string.</p>
     * 
     * @param context the {@link Context}
     * @param type the similarity type
     * @param string the {@link String}
     * @param threshold the similarity threshold
     * @return the count
     */
    public static int getCount(Context context, String type, String string, double threshold) {
        // Rows come back in no requested order, so if several stored strings pass the threshold,
        // the first one read supplies the count. A result of 0 means none passed.
        int count = 0;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(getContentUri(context), null, Similarity.TYPE + "=?", new String[] { type }, null);
            if (c != null && c.moveToFirst()) {
                do {
                    String otherString = c.getString(c.getColumnIndex(Similarity.STRING));
                    if (SIMILARITY_STRATEGY.similarity(string, otherString) >= threshold) {
                        return c.getInt(c.getColumnIndex(Similarity.COUNT));
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;
    }

    /**
     * Result of insert: count is the row's count after the call, and time is the row's TIME from
     * before this update, or the creation time when a new row was made.
     */
    public static class Insert {
        public final int count;
        public final long time;

        Insert(int count, long time) {
            this.count = count;
            this.time = time;
        }

        @Override
        public String toString() {
            return new ReflectiveToString(this).toString();
        }
    }
    
    /**
     * Bumps the first stored string of the type that scores at or above the threshold, or else
     * adds the string as a new row. Example: a stored row with count 3 and time T that scores 0.9
     * against threshold 0.8 is updated to count 4 and the current time, and Insert(4, T) is
     * returned.
     */
    public static Insert insert(Context context, String type, String string, double threshold) {
        ALog.d(SimilarityProvider.class, "starting insert, type: %s, threshold: %s", type, threshold);
        Uri contentUri = getContentUri(context);
        Cursor c = null;
        try {
            c = context.getContentResolver().query(contentUri, null, Similarity.TYPE + "=?", new String[] { type }, null);
            if (c != null && c.moveToFirst()) {
                do {
                    String otherString = c.getString(c.getColumnIndex(Similarity.STRING));
                    int id = c.getInt(c.getColumnIndex(Similarity._ID));
                    double similarity = SIMILARITY_STRATEGY.similarity(string, otherString);
                    ALog.d(SimilarityProvider.class, "comparing ID: %d, type: %s, similarity: %f", id, type, similarity);
                    if (similarity >= threshold) {
                        int count = 1 + c.getInt(c.getColumnIndex(Similarity.COUNT));
                        // The old TIME is read before the update, so the caller learns when this
                        // entry was last seen.
                        long time = c.getLong(c.getColumnIndex(Similarity.TIME));
                        ALog.d(SimilarityProvider.class, "updating ID: %d, type: %s, count: %d", id, type, count);
                        ContentValues cv = new ContentValues();
                        cv.put(Similarity.COUNT, Integer.valueOf(count));
                        cv.put(Similarity.TIME, Long.valueOf(System.currentTimeMillis()));
                        // Updates through the table URI with an _id selection rather than through
                        // the row URI.
                        context.getContentResolver().update(contentUri, cv, Similarity._ID + "=?", new String[] { Integer.toString(id) });
                        return new Insert(count, time);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        int count = 0;
        long time = 0;
        {
            ContentValues cv = new ContentValues();
            cv.put(Similarity.TYPE, type);
            cv.put(Similarity.STRING, string);
            // count and time are assigned inside the put calls, so the returned Insert carries 1
            // and the same timestamp that was written to the row.
            cv.put(Similarity.COUNT, count = 1);
            cv.put(Similarity.TIME, time = System.currentTimeMillis());
            // The resolver insert runs as a log argument, so it happens whether or not debug
            // output is printed.
            ALog.d(SimilarityProvider.class, "inserted type: %s, at URI: %s", type, context.getContentResolver().insert(contentUri, cv));
        }
        return new Insert(count, time);
    }

    /**
     * Deletes every row of the type whose TIME is more than max milliseconds before now. Example:
     * with max 86400000 and current time N, rows with TIME below N - 86400000 are removed.
     */
    public static void trim(Context context, String type, long max) {
        Uri contentUri = getContentUri(context);
        Cursor c = null;
        try {
            c = context.getContentResolver().query(contentUri, null, Similarity.TYPE + "=? AND " + Similarity.TIME + "<?", new String[] { type, Long.toString(System.currentTimeMillis() - max) }, null);
            if (c != null && c.moveToFirst()) {
                do {
                    final int id = c.getInt(c.getColumnIndex(Similarity._ID));
                    ALog.d(SimilarityProvider.class, "trimming type: %s, ID: %s", type, id);
                    // Each row is deleted through its own resolver call, which opens its own
                    // transaction and notifies observers of the table URI.
                    context.getContentResolver().delete(contentUri, Similarity._ID + "=?", new String[] { Integer.toString(id) });
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
