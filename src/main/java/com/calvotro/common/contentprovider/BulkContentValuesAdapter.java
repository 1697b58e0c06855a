/*
 * Turns one object into several provider rows, as a ContentValues array like the one
 * ContentResolver.bulkInsert takes.
 */
package com.calvotro.common.contentprovider;

import android.content.ContentValues;

public interface BulkContentValuesAdapter<T> {
  public ContentValues[] getContentValuesArray(T obj);
}
