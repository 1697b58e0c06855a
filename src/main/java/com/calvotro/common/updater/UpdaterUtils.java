package com.calvotro.common.updater;

import android.content.ContentResolver;
import android.database.Cursor;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.providers.AndroidAppInfo;
import com.calvotro.common.providers.AppInfoContract;

import java.util.ArrayList;
import java.util.List;

public class UpdaterUtils {
  private static final String TAG = UpdaterUtils.class.getSimpleName();

  /**
   * Never returns null: a null cursor or zero matching rows gives an empty list. The cursor is
   * closed in the finally block even if reading a row throws.
   */
  public static List<AndroidAppInfo> getAppsInfo(ContentResolver cr, String where, String[] selectionArgs) {
    Cursor cursor = cr.query(AppInfoContract.AppInfo.CONTENT_URI, null, where, selectionArgs, null);
    List<AndroidAppInfo> apps = null;
    try {
      if (cursor != null && cursor.getCount() > 0) {
        // Sized to the row count, so adding every row needs no growth.
        apps = new ArrayList<AndroidAppInfo>(cursor.getCount());
        ALog.d(UpdaterUtils.class, "number of rows from appInfoProvider: %s", cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          AndroidAppInfo app = AndroidAppInfo.getAppInfoFromCursor(cursor);
          ALog.d(UpdaterUtils.class, "%s", app.toString());
          apps.add(app);
          cursor.moveToNext();
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return (apps != null) ? apps : new ArrayList<AndroidAppInfo>();
  }
}
