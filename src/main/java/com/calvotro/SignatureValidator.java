package com.calvotro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.calvotro.common.util.SystemProperties;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks whether an app is signed by a Clover certificate.
 */
public class SignatureValidator {

  private static final String TAG = "SignatureValidator";
  
  private static String sCloverAppSigningCert;
  /**
   * Uids that passed the strict check. Entries are only added, never removed, so a granted uid
   * stays granted for the life of the process.
   */
  private static final Set<Integer> sCloverUidGrantedCacheSet = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

  public static final boolean IS_DEBUGGABLE;
  static {
    // Read once when the class loads; later changes to the property are not seen.
    IS_DEBUGGABLE = SystemProperties.getInt("ro.debuggable", 0) == 1;
  }
  
  /**
   * Check if calling app is signed by a Clover certificate.
   * @param context
   * @return
   */
  public static boolean isCallerClover(Context context) {
    // Binder reports the uid and pid of the IPC currently being handled; outside a binder call
    // they are this process's own.
    return isClover(context, Binder.getCallingUid(), Binder.getCallingPid());
  }

  /**
   * Check if calling app is a system app or it is signed by a Clover certificate.
   * @param context
   * @return
   */
  public static boolean isCallerCloverOrSystem(Context context) {
    return isCloverOrSystem(context, Binder.getCallingUid(), Binder.getCallingPid());
  }

  /**
   * Check if the app with the given uid/pid is a system app or it is signed by a Clover certificate.
   * @param context
   * @return
   */
  public static boolean isCloverOrSystem(Context context, int uid, int pid) {
    return isClover(context, uid, pid, null, true);
  }

  /**
   * Check if the client is signed by a Clover certificate.
   * <p>
   *   A system app is accepted only if its package name starts with "com.calvotro.".<br>
   *   Otherwise it checks whether it's signed by the Clover certificate.
   * </p>
   * @param context
   * @param uid check whether client is signed by a Clover cert
   * @return true if the client is signed by a Clover certificate
   */
  public static boolean isClover(Context context, int uid, int pid) {
    return isClover(context, uid, pid, null, false);
  }

  private static boolean isClover(Context context, int uid, int pid, String packageName, boolean allowSystem) {
    // The system uid passes before any cache or package lookup, but only in the lenient mode.
    if (allowSystem && uid == Process.SYSTEM_UID) {
      return true;
    }
    PackageManager packageManager = context.getPackageManager();
    // We'll attempt to take the uid and find the set of packages running under it
    // Unless several packages share the uid, we cache the allow of this app for this particular uid
    boolean safeToCacheResult = false;
    // A cached uid is granted in both modes, since anything that passes the strict check would
    // also pass the lenient one.
    if (sCloverUidGrantedCacheSet.contains(uid)) {
      return true;
    }
    String[] packages = packageManager.getPackagesForUid(uid);
    // When several packages share the uid, the result depends on which package was checked, so it
    // is not cached.
    safeToCacheResult = packages == null || packages.length <= 1;
    // A uid with exactly one package overrides any given name. Otherwise the given name is used,
    // then the first package of the pid when pid is non-negative.
    if (packages != null && packages.length == 1) {
      packageName = packages[0];
    } else if (TextUtils.isEmpty(packageName)) {
      if (pid >= 0) {
        // Try to get the package name associated with the pid.
        packageName = getFirstPackageForProcess(context, pid);
      } else {
        packageName = null;
      }
    }
    if (TextUtils.isEmpty(packageName)) {
      // If we can't identify the packageName, don't grant system access
      return false;
    }
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      // System apps never reach the signature comparison. In strict mode they need the
      // "com.calvotro." prefix.
      if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
        if (allowSystem) {
          return true;
        } else {
          if (packageName.startsWith("com.calvotro.")) {
            // add to the Clover set so we don't have to run checks in the future
            if (safeToCacheResult) {
              sCloverUidGrantedCacheSet.add(uid);
            }
            return true;
          } else {
            return false;
          }
        }
      } else if (SignatureValidator.isDebuggableCloverApp(packageInfo)) {
        if (safeToCacheResult) {
          sCloverUidGrantedCacheSet.add(uid);
        }
        return true;
      }

      if (packageInfo.signatures != null) {
        String signingCert = getCloverAppSigningCert(context);
        if (signingCert != null) {
          Signature[] certs = packageInfo.signatures;
          // One matching certificate in the array is enough.
          for (Signature cert : certs) {
            if (signingCert.equals(cert.toCharsString())) {
              // add to the Clover set so we don't have to run checks in the future
              if (safeToCacheResult) {
                sCloverUidGrantedCacheSet.add(uid);
              }
              return true;
            }
          }
        }
      }
    } catch (Throwable t) {
      // Any failure, such as an unknown package, is logged and ends in denial.
      Log.w(TAG, t);
    }
    return false;
  }

  /**
   * A null config value is not stored, so loading is retried on every call until a value exists.
   */
  private synchronized static String getCloverAppSigningCert(Context context) {
    if (sCloverAppSigningCert != null) {
      return sCloverAppSigningCert;
    } else {
      sCloverAppSigningCert = loadCloverAppSigningCert(context);
    }
    return sCloverAppSigningCert;
  }

  private static String loadCloverAppSigningCert(Context context) {
    CloverConfig cc = CloverConfig.instance(context);
    String cloverAppsSignature = cc.get(C.string.clover_apps_signature);
    return cloverAppsSignature;
  }

  /**
   * Check if the package is a debuggable Clover app.
   *
   * Only accepted on debuggable builds or when Clover adb is enabled.
   *
   * @param packageInfo
   * @return true if the app is debuggable and its package name starts with "com.calvotro."
   */
  private static boolean isDebuggableCloverApp(PackageInfo packageInfo) {
    if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {
      // Either a debuggable build or ro.clover_adb set to exactly "enabled" allows this.
      boolean debuggable = IS_DEBUGGABLE || "enabled".equals(SystemProperties.get("ro.clover_adb"));
      if (debuggable) {
        String packageName = packageInfo.packageName;
        if (!TextUtils.isEmpty(packageName)) {
          return packageName.startsWith("com.calvotro.");
        }
      }
    }
    return false;
  }

  /**
   * Returns the first package of the process with this pid, or null if no such process is listed
   * or it has no packages.
   */
  private static final String getFirstPackageForProcess(Context context, int pid) {
    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
    if (runningAppProcesses != null) {
      for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
        if (runningAppProcessInfo.pid == pid) {
          if (runningAppProcessInfo.pkgList != null && runningAppProcessInfo.pkgList.length > 0) {
            return runningAppProcessInfo.pkgList[0];
          }
        }
      }
    }
    return null;
  }

}
