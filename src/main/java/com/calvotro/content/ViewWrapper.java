/*
 * Adapts a View to the Relation interface, so a caller holding only an SQLContext can use it. Each
 * call takes the database from the context: the readable one for query, and the writable one for
 * insert, update and delete. It then passes every other argument unchanged to the View method of
 * the same name.
 */
package com.calvotro.content;

import android.content.ContentValues;
import android.database.Cursor;

public class ViewWrapper implements Relation {
    private final View mView;

    public ViewWrapper(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    @Override
    public Cursor query(SQLContext context, Long projectionCode, String[] projection, String selection, String[] selectionArgs, String sortOrder, String groupBy) {
        // Results come straight from the View, including the Long from insert and the int counts
        // from update and delete.
        return mView.query(context.getReadableDatabase(), projectionCode, projection, selection, selectionArgs, sortOrder, groupBy);
    }

    @Override
    public Long insert(SQLContext context, Long projectionCode, ContentValues values) {
        return mView.insert(context.getWritableDatabase(), projectionCode, values);
    }

    @Override
    public int update(SQLContext context, Long projectionCode, ContentValues values, String selection, String[] selectionArgs) {
        return mView.update(context.getWritableDatabase(), projectionCode, values, selection, selectionArgs);
    }

    @Override
    public int delete(SQLContext context, Long projectionCode, String selection, String[] selectionArgs) {
        return mView.delete(context.getWritableDatabase(), projectionCode, selection, selectionArgs);
    }
}
