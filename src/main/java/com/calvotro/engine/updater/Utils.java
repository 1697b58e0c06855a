/*
 * Static helpers for the updater: hashing a downloaded file, checking install and system status,
 * removing an app's row from the app info provider, and querying DownloadManager. Each failure is
 * turned into a plain value (an empty string, false, null or 0) rather than thrown, so callers
 * must check for these values.
 */
package com.calvotro.engine.updater;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.providers.AndroidAppInfo;
import com.calvotro.common.providers.AppInfoContract;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
  /**
   * Only the path part of the URI is read, so this expects a local file URI; the result is a
   * lowercase hex SHA-256 string, or "" if the file cannot be read.
   */
  public static String getDigest(String url) {
    Uri uri = Uri.parse(url);
    MessageDigest md;
    InputStream in = null;
    try {
      md = MessageDigest.getInstance("SHA-256");
      md.reset();
      in = new FileInputStream(uri.getPath());
      int bytesReceived;
      byte[] buf = new byte[32 * 1024];
      while ((bytesReceived = in.read(buf)) >= 0) {
        md.update(buf, 0, bytesReceived);
      }
      in.close();
      byte[] digest = md.digest();
      BigInteger bi = new BigInteger(1, digest);
      // A 32-byte digest gives the format "%064x"; signum 1 keeps the number positive, and the
      // zero padding keeps leading zero bytes in the text.
      return String.format("%0" + (digest.length << 1) + "x", bi);
    } catch (IOException e) {
      ALog.w(Utils.class, "getDigest: file not found: %s", uri.getPath());
      return "";
    } catch (NoSuchAlgorithmException e) {
      return "";
    } finally {
      // Covers the case where read or update throws before the close inside the try block runs.
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        // pass
      }
    }
  }

  public static boolean isSystemApp(Context context) {
    ApplicationInfo applicationInfo = context.getApplicationInfo();
    // Both sides of the comparison are the same mask, so this is true only when the system flag
    // bit is set.
    return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
  }

  public static void deleteAppFromDb(final ContentResolver cr, final AndroidAppInfo androidAppInfo) {
    // The package name is passed as a bound argument, and every row with a matching package column
    // is removed.
    int rowsDeleted = cr.delete(
        AppInfoContract.AppInfo.CONTENT_URI,
        "package=?",
        new String[] { androidAppInfo.packageName });

    ALog.d(Utils.class, "deleteRow: %s", rowsDeleted);
  }

  public static boolean isAppInstalled(final PackageManager pm, final AndroidAppInfo appInfo) {
    boolean installed = false;
    try {
      PackageInfo info = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_META_DATA);
      // A package that is not found throws NameNotFoundException, which leaves the result false.
      if (info != null) installed = true;
    } catch (PackageManager.NameNotFoundException e) {
      // pass
    }
    return installed;
  }

  public static Cursor getDownloadManagerCursorForIds(final DownloadManager dm, long... downloadIds) {
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(downloadIds);
    Cursor downloadManagerCursor = null;
    try {
      downloadManagerCursor = dm.query(query);

      // The caller gets either null or an open cursor already on its first row, and it must close
      // that cursor.
      if (downloadManagerCursor != null && !downloadManagerCursor.moveToFirst()) {
        // no matching downloads
        downloadManagerCursor.close();
        downloadManagerCursor = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return downloadManagerCursor;
  }

  public static int getDownloadManagerStatusForId(final DownloadManager dm, long downloadId) {
    // 0 is not a DownloadManager status value, so it means no row was found or the query failed.
    int status = 0;
    Cursor cursor = getDownloadManagerCursorForIds(dm, downloadId);
    if (cursor != null) {
      status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
      cursor.close();
    }
    return status;
  }

}
