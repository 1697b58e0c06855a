/*
 * Produces "<package>-<versionCode>" strings from PackageManager, either for the app behind the
 * current Binder call or for the context's own package. Both methods fall back to the bare package
 * name, after logging, when the package info lookup fails.
 */
package com.calvotro.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.authenticator.LoginFragment;

public class PackageUtil {

  /**
   * Get the caller's package name and versionCode from the binder's UID.
   */
  public static String getCallerPackageNameAndVersionFromBinder(Context context) {
    PackageManager pm = context.getPackageManager();
    // Only meaningful while an incoming Binder transaction is being handled; outside one, it
    // returns this process's own UID.
    int uid = Binder.getCallingUid();
    String[] packages = pm.getPackagesForUid(uid);
    if (packages == null || packages.length <= 0) {
      return null;
    }
    // Several packages can share one UID, and only the first one listed is reported.
    String callerPackageName = packages[0];
    try {
      PackageInfo info = pm.getPackageInfo(callerPackageName, 0);
      // For example, package "a.b" at versionCode 7 becomes "a.b-7".
      callerPackageName += "-" + info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      ALog.e(PackageUtil.class, e, "could not find package info for callerPackageName %s", callerPackageName);
    }
    return callerPackageName;
  }

  public static String getCallerPackageNameAndVersion(Context context) {
    PackageManager pm = context.getPackageManager();
    // Uses the context's own package, not the package of a Binder caller.
    String packageName = context.getPackageName();
    try {
      PackageInfo info = pm.getPackageInfo(packageName, 0);
      packageName += "-" + info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      ALog.e(LoginFragment.class, e, "Package not found with name: %s", packageName);
    }

    return packageName;
  }
}
