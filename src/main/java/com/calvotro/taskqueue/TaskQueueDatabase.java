/*
 * Stores one queue's tasks in its own SQLite file named after the queue, in a single tasks table.
 * The table's columns mirror the ones Task.toValues writes and Task.Builder.cursor reads. Each
 * write runs in its own transaction, and reads go through a query builder limited to a fixed
 * column map. createInState builds the state filters for counting and trimming as parameterized IN
 * clauses. trim keeps only the newest processed rows.
 */
package com.calvotro.taskqueue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TaskQueueDatabase extends SQLiteOpenHelper {
    private static final String TAG = "taskqueue";

    private static final String TABLE_NAME = "tasks";
    private static final int DATABASE_VERSION = 4;
    /**
     * Identity map of allowed column names; a requested column missing from it is rejected by
     * SQLiteQueryBuilder unless it contains " AS ", which is how getCount's count expression gets
     * through.
     */
    private static final Map<String, String> PROJECTION = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put(BaseColumns._ID, BaseColumns._ID);
        put("uri", "uri");
        put("method", "method");
        put("employee_id", "employee_id");
        put("post_data", "post_data");
        put("post_file", "post_file");
        put("state", "state");
        put("updated", "updated");
        put("tries", "tries");
        put("encrypted", "encrypted");
    }});

    private final Context context;

    private final String queue;

    TaskQueueDatabase(Context context, String queue) {
        // Each queue name gets its own file, for example "orders" opens orders.db.
        super(context, queue + ".db", null, DATABASE_VERSION);
        this.context = context;
        this.queue = queue;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uri TEXT NOT NULL,"
                + "method TEXT NOT NULL,"
                + "employee_id TEXT,"
                + "post_data TEXT,"
                + "state TEXT DEFAULT 'PENDING',"
                + "updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                + "tries INTEGER DEFAULT 0,"
                + "encrypted INTEGER DEFAULT 0"
                + ");");
        // the post_file column is added by the upgrade step
        TaskQueueDatabase.this.onUpgrade(db, -1, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version -1 from onCreate also satisfies this test, so new and older databases both end
        // up with the post_file column.
        if (oldVersion < 4) {
            db.execSQL(String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_NAME, "post_file"));
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Opening a file written by a newer schema version fails with this exception, so no data
        // is read under the older layout.
        throw new IllegalStateException(String.format(Locale.US,
                "Downgrade not allowed (old version: %d, new version: %d", oldVersion, newVersion));
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        qb.setProjectionMap(PROJECTION);
        SQLiteDatabase db = getReadableDatabase();
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insert(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        long rowId;
        db.beginTransaction();
        try {
            // Throws on a constraint failure; the transaction then ends without being marked
            // successful, so nothing is committed.
            rowId = db.insertOrThrow(TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        return rowId;
    }

    public int update(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = db.update(TABLE_NAME, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        return count;
    }

    public int delete(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = db.delete(TABLE_NAME, selection, selectionArgs);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Null selection deletes every row in the table.
     */
    void delete() {
        delete(null, null);
    }

    public int getCount() {
        // Passes every TaskState, so it counts rows whose state matches any enum name.
        return getCount(TaskState.values());
    }

    public int getCount(TaskState... states) {
        Pair<String, String[]> inState = createInState(states);
        Cursor cursor = null;
        int count;
        try {
            cursor = query(
                    new String[]{"count(*) AS count"},
                    inState.first,
                    inState.second,
                    null);
            // A count(*) query returns one row; the fallback to 0 covers a null or empty cursor.
            if (cursor != null && cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
            else {
                count = 0;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Deletes processed-state rows beyond the newest limit ones by _id; for example, with limit
     * 100 and 150 processed rows, the 50 oldest go. LIMIT -1 means no upper bound in SQLite.
     * Returns false and logs on any SQL error.
     */
    public boolean trim(int limit) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            Pair<String, String[]> inState = createInState(TaskState.PROCESSED_STATES);
            db.execSQL(
                    String.format(Locale.US,
                            "DELETE FROM %s WHERE %s IN (SELECT %s FROM %s WHERE %s ORDER BY %s DESC LIMIT -1 OFFSET %s)",
                            TABLE_NAME,
                            BaseColumns._ID,
                            BaseColumns._ID,
                            TABLE_NAME,
                            inState.first,
                            BaseColumns._ID,
                            limit
                    ),
                    inState.second);
            return true;
        }
        catch (Exception e) {
            Log.e(TAG, "error trimming database", e);
            return false;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s{queue=%s}", getClass().getSimpleName(), queue);
    }

    String getQueueName() {
        return queue;
    }

    /**
     * For example, PENDING and FAILED give "state IN (?,?)" with args {"PENDING","FAILED"}. No
     * states give an empty selection, which a query treats as no filter.
     */
    static Pair<String, String[]> createInState(TaskState... states) {
        if (states.length < 1) {
            return new Pair<String, String[]>("", new String[0]);
        }
        // The capacity 2n-1 is the exact length of n question marks joined by commas.
        StringBuilder sb = new StringBuilder((states.length * 2) - 1);
        String[] args = new String[states.length];

        sb.append("?");
        args[0] = states[0].name();
        for (int i = 1; i < states.length; i++) {
            sb.append(",?");
            args[i] = states[i].name();
        }

        return new Pair<String, String[]>("state IN (" + sb.toString() + ")", args);
    }
}
