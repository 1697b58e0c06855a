package com.calvotro.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * Converts instances of T to and from ContentValues and cursor rows.
 */
public interface ContentType<T> {

  T fromContent(ContentValues content);

  T fromCursor(Cursor cursor);

  void toContent(T instance, ContentValues content);

  void toCursor(T instance, MatrixCursor matrix);
}
