package com.calvotro.common2;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.OperationCanceledException;
import android.util.Log;

/**
 * A cursor loader for another process's provider that survives the provider failing or dying: the load
 * then gives no cursor (null) instead of crashing the screen.
 */
public class UnstableCursorLoader extends CursorLoader {
  private static final String TAG = "UnstableCursorLoader";

  public UnstableCursorLoader(Context context, Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
    super(context, uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public Cursor loadInBackground() {
    try {
      return super.loadInBackground();
    } catch (OperationCanceledException e) {
      throw e;
    } catch (RuntimeException e) {
      Log.w(TAG, "query failed on " + getUri(), e);
      return null;
    }
  }
}
