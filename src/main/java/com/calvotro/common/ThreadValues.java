/*
 * Gives each thread one reused ContentValues that is emptied on every get, so a returned instance
 * is invalid after the next get on that thread.
 */
package com.calvotro.common;

import android.content.ContentValues;

public class ThreadValues extends ThreadLocal<ContentValues> {
  @Override
  public ContentValues initialValue() {
    return new ContentValues();
  }

  @Override
  public ContentValues get() {
    ContentValues cv = super.get();
    cv.clear();
    return cv;
  }

  public ContentValues get(ContentValues xtra) {
    ContentValues cv = get();
    if (xtra != null) {
      cv.putAll(xtra);
    }
    return cv;
  }
}
