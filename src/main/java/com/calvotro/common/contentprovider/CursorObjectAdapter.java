package com.calvotro.common.contentprovider;

import android.database.Cursor;

/**
 * Reads an object from the cursor's current row (it does not move the cursor); the projection names
 * the columns to query.
 */
public interface CursorObjectAdapter<T> {
  public String[] getProjection();
  public T getObjectFromCursor(Cursor cur) throws Exception;
}
