/*
 * Table extends Select with writes: insert, update and delete go straight to the table named by
 * the view name, while reads still use Select's query builder and projection map. Update and
 * delete fold an optional row id into the caller's selection through selectId, so a single row and
 * a filtered set share one path. setKeyColumn prebuilds the lookup that getIdByKey runs to map a
 * key value to its _id, so it must be called first. getAppearsInVersion reports the version given
 * at construction, 1 by default.
 */
package com.calvotro.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

/**
 * Provides the more powerful version of {@link Select}, where
 * data manipulation is allowed.
 */
public class Table extends Select {

    public static final String TAG = Table.class.getSimpleName();

    /**
     * Defaults to 1 through the constructors that take no version.
     */
    private int mAppearsInVersion;
    private String mKeyColumn;

    private static final String SELECT_KEY_SQL_FORMAT =
            "SELECT %s FROM %s WHERE %s=?";

    /**
     * this field is used as a caching mechanism. {@link #setKeyColumn(String)} populates this
     * field with the {@link #SELECT_KEY_SQL_FORMAT} format query. this helps avoid the overhead
     * of having to format a new query string every time
     * {@link #getIdByKey(android.database.sqlite.SQLiteDatabase, String)} is called.
     * assumes that method is not called before {@link #setKeyColumn(String)}
     */
    private String mKeyQuery;

    public Table(String authority, String viewName, View empty) {
        this(authority, viewName, empty, 1);
    }

    public Table(String authority, String viewName, View empty, int appearsInVersion) {
        super(authority, viewName, empty);
        this.mAppearsInVersion = appearsInVersion;
    }

    public Table(String authority, String viewName) {
        this(authority, viewName, 1);
    }

    public Table(String authority, String viewName, int appearsInVersion) {
        super(authority, viewName);
        this.mAppearsInVersion = appearsInVersion;
    }

    public int getAppearsInVersion() {
        return mAppearsInVersion;
    }

    public String getKeyColumn() {
        return mKeyColumn;
    }

    public void setKeyColumn(String keyColumn) {
        this.mKeyColumn = keyColumn;
        // Each part is escaped as an identifier, so key column uuid on table notes gives SELECT
        // "_id" FROM "notes" WHERE "uuid"=? with the value bound later.
        mKeyQuery = String.format(Locale.US, SELECT_KEY_SQL_FORMAT,
                Schema.escapeId("_id"), Schema.escapeId(this.getViewName()), Schema.escapeId(mKeyColumn));
    }

    public Long getIdByKey(SQLiteDatabase db, String value) {
        Long id = null;

        // mKeyQuery is assigned only in setKeyColumn, so that call has to happen before this one.
        Cursor cursor = db.rawQuery(mKeyQuery, new String[]{ value });

        try {
            // Only the first matching row is read; with no match id stays null and null is
            // returned.
            if (cursor.moveToNext()) {
                id = cursor.getLong(0);
            }
        } finally {
            // Closing in finally releases the cursor even if reading the row throws.
            cursor.close();
        }

        return id;
    }

    @Override
    public Long insert(SQLiteDatabase db, Long id, ContentValues values) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Executing SQL: INSERT INTO " + getViewName() + " VALUES (" + values + ")");
        }

        // An explicit id overwrites any _id already in values, and the caller's ContentValues
        // object is changed.
        if (id != null) {
            values.put("_id", id);
        }

        // insertOrThrow raises on a constraint failure instead of returning -1, and naming "_id"
        // as the null column hack lets an empty values set still insert a row.
        return db.insertOrThrow(getViewName(), "_id", values);

    }

    @Override
    public int update(SQLiteDatabase db, Long id, ContentValues values, String selection, String[] selectionArgs) {
        // With id 5 and selection a=? this becomes ("notes"."_id"=5) AND (a=?); a null id leaves
        // the selection as given.
        selection = selectId(id, selection);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Executing SQL: UPDATE " + getViewName() + " SET (" + values + ")"
                    + " WHERE " + debugSelection(selection, selectionArgs));
        }

        return db.update(getViewName(), values, selection, selectionArgs);
    }

    @Override
    public int delete(SQLiteDatabase db, Long id, String selection, String[] selectionArgs) {
        // If both id and selection are null the selection stays null, and SQLiteDatabase.delete
        // then removes every row of the table.
        selection = selectId(id, selection);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Executing SQL: DELETE FROM " + getViewName()
                    + " WHERE " + debugSelection(selection, selectionArgs));
        }

        return db.delete(getViewName(), selection, selectionArgs);
    }

    @Override
    public Long fault(SQLiteDatabase db, Long id) {
        throw new UnsupportedOperationException("fault failed: view '" + getViewName()
                + "' has no defiend fault behavior");
    }
}
