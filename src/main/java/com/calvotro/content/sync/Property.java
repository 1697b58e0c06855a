/*
 * Stores key/value settings as rows of the property view, read and written through static helpers
 * on a database the caller supplies.
 */
package com.calvotro.content.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.calvotro.content.View;

public final class Property implements BaseColumns{

    /* META */
    public static final String CONTENT_DIRECTORY = "_nsync_property";
    public static final View VIEW = SyncProvider.BASE_SCHEMA.getView(CONTENT_DIRECTORY);

    /* COLUMNS */
    // built in: _id
    public static final String KEY = "key";
    public static final String VALUE = "value";

    /* PROJECTIONS */
    public static final String[] VALUE_PROJECTION = {VALUE};

    private Property() {
        // accessed by static methods only
    }

    public static String get(SQLiteDatabase db, String key, String defaultValue) {
        Cursor cursor = VIEW.query(db, null, VALUE_PROJECTION, Property.KEY + "=?", new String[]{key}, null, null);
        try {
            // Only the first matching row is read, and no match gives defaultValue; the cursor is
            // closed in finally even if reading throws.
            return cursor.moveToNext() ? cursor.getString(0) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    public static void set(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(Property.KEY, key);
        values.put(Property.VALUE, value);
        // SQLite REPLACE deletes any row that conflicts on a unique constraint before inserting,
        // and replaceOrThrow raises SQLException on failure instead of returning -1.
        db.replaceOrThrow(Property.CONTENT_DIRECTORY, _ID, values);
    }

}
