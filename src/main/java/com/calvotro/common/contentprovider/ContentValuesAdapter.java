package com.calvotro.common.contentprovider;

import android.content.ContentValues;

/**
 * Builds the provider row for an object. The id is written as "uuid"; it is not read from the object.
 */
public interface ContentValuesAdapter<T> {
  public ContentValues getContentValuesFromObject(String id, T obj);
}
