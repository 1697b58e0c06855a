/*
 * Application base that calls LogConfig.init and then ALog.init at process start. It reports
 * whether analytics is enabled, working the answer out once per instance and caching it.
 */
package com.calvotro.common;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.LogConfig;

public class LoggingApplication extends Application {

  private Boolean analytics = null;
  @Override
  public void onCreate() {
    super.onCreate();
    LogConfig.init(this);
    ALog.init(this);
  }
  public boolean isAnalytics() {
    // Analytics defaults to true. Only a Boolean "analytics" manifest metadata entry overrides it,
    // and a failed package lookup leaves it true.
    if (analytics == null) {
      analytics = Boolean.TRUE;
      PackageManager packMan = this.getPackageManager();
      try {
        String pkgName = this.getPackageName();
        ApplicationInfo applicationInfo = packMan.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
        if (applicationInfo.metaData != null) {
          Boolean anal = (Boolean)applicationInfo.metaData.get("analytics");
          if (anal != null) {
            analytics = anal;
          }
        }
      }
      catch (PackageManager.NameNotFoundException e) {
      }
      ALog.i(this, "analytics? %b, for package: %s", analytics, getPackageName());
    }
    return analytics;
  }
}
