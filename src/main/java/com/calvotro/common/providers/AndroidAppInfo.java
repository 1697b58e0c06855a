/*
 * Extends the core app info type with the installed version, launchability and download state, and
 * builds instances from one row of the app info provider. getAppInfoFromCursor reads every field
 * by the column names in AppInfoContract.AppInfo, so that contract and this reader must change
 * together. toString lists the fields for logging.
 */
package com.calvotro.common.providers;

import android.database.Cursor;

import com.calvotro.common.providers.AppInfoContract.AppInfo;

import java.sql.Timestamp;
import java.util.Date;

public class AndroidAppInfo extends com.calvotro.core.AndroidAppInfo {

  // Part of the android app
  public int currentVersionCode;
  /**
   * Read from the launchable column as an int flag.
   */
  public boolean launchable;

  // Download state
  public long downloadManagerId;
  /**
   * downloadManagerId, downloadComplete, localFilePath and deleted come from the
   * download_manager_id, download_complete, local_file_path and deleted columns.
   */
  public boolean downloadComplete;
  public String localFilePath;
  public boolean deleted;


  @Override
  public String toString() {
    return "AppInfo{" +
      "name='" + name + '\'' +
      ", packageName='" + packageName + '\'' +
      ", date='" + date + '\'' +
      ", currentVersionCode=" + currentVersionCode +
      ", versionCode=" + versionCode +
      ", versionName='" + versionName + '\'' +
      ", apkUrl='" + apkUrl + '\'' +
      ", hash='" + hash + '\'' +
      ", detailsUrl='" + detailsUrl + '\'' +
      ", downloadManagerId='" + downloadManagerId + '\'' +
      ", downloadComplete='" + downloadComplete + '\'' +
      ", localFilePath='" + localFilePath + '\'' +
      ", deleted='" + deleted + '\'' +
      ", launchable='" + launchable + '\'' +
      ", systemApp='" + systemApp + '\'' +
        ", developerUuid='" + developerUuid + '\'' +
        ", supportEmail='" + supportEmail + '\'' +
        ", supportPhone='" + supportPhone + '\'' +
        ", supportUrl='" + supportUrl + '\'' +
        ", isvBlacklisted='" + isvBlacklisted + '\'' +
      '}';
  }


  /**
   * The caller must already have moved the cursor onto a row. getColumnIndexOrThrow makes a
   * missing column throw IllegalArgumentException rather than read a wrong index. The cursor is
   * neither moved nor closed here.
   */
  public static AndroidAppInfo getAppInfoFromCursor(Cursor mCur) {
    AndroidAppInfo app = new AndroidAppInfo();

    // uuid, name and packageName are fields inherited from the core type.
    app.uuid = mCur.getString(mCur.getColumnIndexOrThrow(AppInfo.UUID));
    app.name = mCur.getString(mCur.getColumnIndexOrThrow(AppInfo.NAME));
    app.packageName = mCur.getString(mCur.getColumnIndexOrThrow(AppInfo.PACKAGE));

    //Convert long time to timestamp
    app.date = new Timestamp(new Date().getTime());
    // The Timestamp is first set to the current time and then overwritten with the stored epoch
    // milliseconds. A stored 0 therefore yields the epoch, not now.
    app.date.setTime(mCur.getLong(mCur.getColumnIndexOrThrow(AppInfo.DATE)));

    app.currentVersionCode = mCur.getInt(mCur.getColumnIndexOrThrow(AppInfo.CURRENT_VERSION_CODE));
    app.versionCode = mCur.getInt(mCur.getColumnIndexOrThrow(AppInfo.VERSION_CODE));
    app.versionName = mCur.getString(mCur.getColumnIndexOrThrow(AppInfo.VERSION_NAME));

    app.apkUrl = mCur.getString(mCur.getColumnIndexOrThrow(AppInfo.APK_URL));
    app.detailsUrl = mCur.getString(mCur.getColumnIndexOrThrow(AppInfo.DETAILS_URL));
    app.hash = mCur.getString(mCur.getColumnIndexOrThrow(AppInfo.HASH));

    app.downloadManagerId = mCur.getLong(mCur.getColumnIndexOrThrow(AppInfo.DOWNLOAD_MANAGER_ID));
    // Int flags count as true only when they equal exactly 1. A stored 0, 2 or -1 all give false.
    // The same rule applies to deleted, launchable, systemApp and isvBlacklisted.
    app.downloadComplete = mCur.getInt(mCur.getColumnIndexOrThrow(AppInfo.DOWNLOAD_COMPLETE)) == 1;
    app.localFilePath = mCur.getString(mCur.getColumnIndexOrThrow(AppInfo.LOCAL_FILE_PATH));

    app.deleted = mCur.getInt(mCur.getColumnIndexOrThrow(AppInfo.DELETED)) == 1;
    app.launchable = mCur.getInt(mCur.getColumnIndexOrThrow(AppInfo.LAUNCHABLE)) == 1;
    app.systemApp = mCur.getInt(mCur.getColumnIndexOrThrow(AppInfo.SYSTEM_APP)) == 1;

    // The developer_id column fills developerUuid.
    app.developerUuid = mCur.getString(mCur.getColumnIndexOrThrow(AppInfo.DEVELOPER_ID));
    app.supportEmail = mCur.getString(mCur.getColumnIndexOrThrow(AppInfo.SUPPORT_EMAIL));
    app.supportPhone = mCur.getString(mCur.getColumnIndexOrThrow(AppInfo.SUPPORT_PHONE));
    app.supportUrl = mCur.getString(mCur.getColumnIndexOrThrow(AppInfo.SUPPORT_URL));
    app.isvBlacklisted = mCur.getInt(mCur.getColumnIndexOrThrow(AppInfo.ISV_BLACKLISTED)) == 1;

    return app;
  }

}
