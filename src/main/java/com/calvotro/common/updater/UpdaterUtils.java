/*
 * Reads app rows from the app-info content provider and keeps two of their columns in step with
 * the device. getAppsInfo turns matching rows into AndroidAppInfo objects. cleanupDownload removes
 * a download's manager entry and file and resets its row. updateVersionInfo writes the installed
 * version code back to the row. Both update methods match the row by package name.
 */
package com.calvotro.common.updater;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.providers.AndroidAppInfo;
import com.calvotro.common.providers.AppInfoContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdaterUtils {
  private static final String TAG = UpdaterUtils.class.getSimpleName();

  /**
   * Never returns null: a null cursor or zero rows gives an empty list. The list is pre-sized to
   * the row count.
   */
  public static List<AndroidAppInfo> getAppsInfo(ContentResolver cr, String where, String[] selectionArgs) {
    Cursor cursor = cr.query(AppInfoContract.AppInfo.CONTENT_URI, null, where, selectionArgs, null);
    List<AndroidAppInfo> apps = null;
    try {
      if (cursor != null && cursor.getCount() > 0) {
        apps = new ArrayList<AndroidAppInfo>(cursor.getCount());
        ALog.d(UpdaterUtils.class, "number of rows from appInfoProvider: %s", cursor.getCount());
        // A fresh cursor sits before the first row, so it must be moved before the first read.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          AndroidAppInfo app = AndroidAppInfo.getAppInfoFromCursor(cursor);
          ALog.d(UpdaterUtils.class, "%s", app.toString());
          apps.add(app);
          cursor.moveToNext();
        }
      }
    } finally {
      // The finally block closes the cursor even if building an AndroidAppInfo from a row throws.
      if (cursor != null) {
        cursor.close();
      }
    }
    return (apps != null) ? apps : new ArrayList<AndroidAppInfo>();
  }

  /**
   * Drops the downloaded file of the app (and its DownloadManager entry), and marks the app's row as
   * not downloaded.
   */
  public static void cleanupDownload(ContentResolver cr, DownloadManager dm, AndroidAppInfo app) {
    // Only a positive id names a DownloadManager entry; an id of 0 or below skips the removal.
    if (app.downloadManagerId > 0) {
      dm.remove(app.downloadManagerId);
    }
    if (app.localFilePath != null) {
      new File(app.localFilePath).delete();
    }
    ContentValues values = new ContentValues();
    // The three download columns are cleared together, so the row reads as not downloaded with no
    // leftover id or path.
    values.putNull(AppInfoContract.AppInfo.DOWNLOAD_MANAGER_ID);
    values.put(AppInfoContract.AppInfo.DOWNLOAD_COMPLETE, 0);
    values.putNull(AppInfoContract.AppInfo.LOCAL_FILE_PATH);
    cr.update(AppInfoContract.AppInfo.CONTENT_URI, values, AppInfoContract.AppInfo.PACKAGE + "=?", new String[] { app.packageName });
  }

  /**
   * Stores the version of the app now installed as its current version; 0 when it is not installed.
   */
  public static void updateVersionInfo(ContentResolver cr, PackageManager pm, AndroidAppInfo app) {
    int installed;
    try {
      // Flags 0 request no extra package data; only versionCode is used.
      installed = pm.getPackageInfo(app.packageName, 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      installed = 0;
    }
    // The passed object is updated as well as the row, so the caller sees the same value without
    // requerying.
    app.currentVersionCode = installed;
    ContentValues values = new ContentValues();
    values.put(AppInfoContract.AppInfo.CURRENT_VERSION_CODE, installed);
    cr.update(AppInfoContract.AppInfo.CONTENT_URI, values, AppInfoContract.AppInfo.PACKAGE + "=?", new String[] { app.packageName });
  }
}
