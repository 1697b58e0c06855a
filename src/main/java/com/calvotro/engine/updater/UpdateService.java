/*
 * Keeps each update's progress in the app table rather than in the service: download writes the
 * download id, downloadComplete writes the completion flag and file path, and check reads them
 * back. Every intent except INSTALL_UPDATES ends in check, so the daily alarm, the delayed alarm
 * or a finished download each moves the updates one step further.
 */
package com.calvotro.engine.updater;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.providers.AndroidAppInfo;
import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.common.updater.UpdaterUtils;
import com.calvotro.sdk.util.Platform;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's app updater, off Clover hardware (there the updater app does this job). A check
 * downloads, with the DownloadManager, every installed app whose listed version is newer; each
 * finished download is verified against the app's hash and recorded in the app table; once all
 * are there, UpdatesConfirmationActivity asks to install them, and INSTALL_UPDATES opens
 * InstallerActivity.
 */
public class UpdateService extends IntentService {

  public static final String ACTION_CHECK = "com.calvotro.intent.action.APP_UPDATE_CHECK";
  public static final String ACTION_DOWNLOAD_COMPLETE = "com.calvotro.intent.action.DOWNLOAD_COMPLETE";
  public static final String ACTION_INSTALL_UPDATES = "com.calvotro.intent.action.INSTALL_UPDATES";

  /** How long after a cancelled install the next check comes. */
  static final long DELAYED_CHECK_MILLIS = AlarmManager.INTERVAL_HOUR;

  /**
   * Both alarms carry the same intent, so only these request codes keep them apart; with a single
   * code, scheduling either alarm would replace the other.
   */
  private static final int REQUEST_DAILY = 0;
  private static final int REQUEST_DELAYED = 1;

  /** The same selection as InstallerActivity's: installed apps other than this one with a newer version. */
  private static final String UPDATES_SELECTION =
      "current_version_code<version_code AND current_version_code!=0 AND package!=?";

  public UpdateService() {
    super(UpdateService.class.getName());
  }

  /**
   * The first check comes a day from now and then roughly daily; an RTC alarm does not wake the
   * device. Calling again replaces the earlier alarm, because the PendingIntent matches.
   */
  public static void scheduleDailyCheck(Context context) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
        AlarmManager.INTERVAL_DAY, checkIntent(context, REQUEST_DAILY));
  }

  /**
   * One-shot: each call moves the check to an hour after the call, replacing an earlier delayed
   * one.
   */
  public static void scheduleDelayedCheck(Context context) {
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    am.set(AlarmManager.RTC, System.currentTimeMillis() + DELAYED_CHECK_MILLIS,
        checkIntent(context, REQUEST_DELAYED));
  }

  private static PendingIntent checkIntent(Context context, int requestCode) {
    Intent intent = new Intent(context, UpdateService.class).setAction(ACTION_CHECK);
    return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent gives a null action and is handled as a plain check.
    String action = intent != null ? intent.getAction() : null;
    ALog.d(this, "onHandleIntent action=%s", action);
    // On Clover, even INSTALL_UPDATES is ignored.
    if (Platform.isClover()) {
      return;
    }
    if (ACTION_INSTALL_UPDATES.equals(action)) {
      startActivity(new Intent(this, InstallerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return;
    }
    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    if (ACTION_DOWNLOAD_COMPLETE.equals(action)) {
      // The download is recorded before check runs, so that check can already count it as ready.
      downloadComplete(dm, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0));
    }
    check(dm);
  }

  /**
   * Records a finished download of an app update: its file when the download succeeded and the
   * file has the app's hash, else the download is dropped for the next check to try again.
   */
  private void downloadComplete(DownloadManager dm, long downloadId) {
    List<AndroidAppInfo> apps = UpdaterUtils.getAppsInfo(getContentResolver(),
        AppInfoContract.AppInfo.DOWNLOAD_MANAGER_ID + "=?", new String[] { Long.toString(downloadId) });
    if (apps.isEmpty()) {
      ALog.d(this, "no app for download %d", downloadId);
      return;
    }
    // Only the first row with that download id is updated.
    AndroidAppInfo app = apps.get(0);
    String path = null;
    Cursor cursor = Utils.getDownloadManagerCursorForIds(dm, downloadId);
    if (cursor != null) {
      try {
        // Any status other than successful leaves path null, which rejects the download below.
        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
          String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
          path = localUri != null ? Uri.parse(localUri).getPath() : null;
        }
      } finally {
        cursor.close();
      }
    }
    ContentValues values = new ContentValues();
    // The hash comparison ignores case, so upper-case and lower-case hex digests match; an app
    // with no hash never passes.
    if (path != null && app.hash != null && app.hash.equalsIgnoreCase(Utils.getDigest(path))) {
      values.put(AppInfoContract.AppInfo.DOWNLOAD_COMPLETE, 1);
      values.put(AppInfoContract.AppInfo.LOCAL_FILE_PATH, path);
    } else {
      ALog.w(this, "download %d of %s failed or does not match its hash", downloadId, app.packageName);
      // Removing the download and zeroing its id makes check see no download and enqueue a new
      // one.
      dm.remove(downloadId);
      values.put(AppInfoContract.AppInfo.DOWNLOAD_MANAGER_ID, 0);
    }
    updateApp(app, values);
  }

  /**
   * Starts the downloads the updates still need; when none is missing, asks to install them.
   */
  private void check(DownloadManager dm) {
    List<AndroidAppInfo> updates = UpdaterUtils.getAppsInfo(getContentResolver(), UPDATES_SELECTION,
        new String[] { getPackageName() });
    ArrayList<String> names = new ArrayList<>();
    boolean pending = false;
    for (AndroidAppInfo app : updates) {
      // A recorded file that has since been deleted counts as pending and is downloaded again.
      if (app.downloadComplete && app.localFilePath != null && new File(app.localFilePath).exists()) {
        names.add(app.name);
        continue;
      }
      pending = true;
      if (app.downloadManagerId != 0) {
        int status = Utils.getDownloadManagerStatusForId(dm, app.downloadManagerId);
        if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
            || status == DownloadManager.STATUS_PAUSED) {
          continue;
        }
        // A finished, failed or unknown download is dropped before a new one is started.
        dm.remove(app.downloadManagerId);
      }
      download(dm, app);
    }
    ALog.d(this, "updates: %d, ready: %d", updates.size(), names.size());
    // With three updates, two ready and one still running, nothing is shown until that download's
    // completion runs check again and finds all three ready.
    if (!pending && !names.isEmpty()) {
      startActivity(new Intent(this, UpdatesConfirmationActivity.class)
          .putExtra(UpdatesConfirmationActivity.EXTRA_APPS_TO_UPDATE, names.toArray(new String[names.size()]))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  private void download(DownloadManager dm, AndroidAppInfo app) {
    // The name holds the package and version code, so each version gets its own file.
    File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        app.packageName + "-" + app.versionCode + ".apk");
    file.delete();
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(app.apkUrl))
        .setDestinationUri(Uri.fromFile(file))
        .setTitle(app.name);
    long id = dm.enqueue(request);
    ALog.i(this, "downloading %s %s as %d", app.packageName, app.versionName, id);
    ContentValues values = new ContentValues();
    values.put(AppInfoContract.AppInfo.DOWNLOAD_MANAGER_ID, id);
    // The flag and path are reset so that a row left from an earlier version is not counted as
    // ready.
    values.put(AppInfoContract.AppInfo.DOWNLOAD_COMPLETE, 0);
    values.putNull(AppInfoContract.AppInfo.LOCAL_FILE_PATH);
    updateApp(app, values);
  }

  /**
   * Rows are matched by package name, so every row of that package gets the values.
   */
  private void updateApp(AndroidAppInfo app, ContentValues values) {
    getContentResolver().update(AppInfoContract.AppInfo.CONTENT_URI, values,
        AppInfoContract.AppInfo.PACKAGE + "=?", new String[] { app.packageName });
  }
}
