package com.calvotro.content;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * What a provider route reaches: the operations on rows, run in the context of one call.
 */
public interface Relation {

  Cursor query(SQLContext context, Long id, String[] projection, String selection,
               String[] selectionArgs, String sortOrder, String limit);

  Long insert(SQLContext context, Long id, ContentValues values);

  int update(SQLContext context, Long id, ContentValues values, String selection, String[] selectionArgs);

  int delete(SQLContext context, Long id, String selection, String[] selectionArgs);
}
