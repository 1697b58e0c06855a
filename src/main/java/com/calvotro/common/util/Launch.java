/*
 * Starts the launcher activity of another installed package. startRegister and startSetup name the
 * package and any extras. The launch intent is resolved through PackageManager, extras are added,
 * flags are set and the activity is started. If a package has no launch intent, or the activity
 * cannot be found, this is logged and nothing is thrown.
 */
package com.calvotro.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;

public class Launch {
  public static final String TAG = "Launch";

  private Launch() {
  }

  public static void startRegister(Context context) {
    final String registerIntentPackage = "com.calvotro.register";
    startActivityFromPackage(context, registerIntentPackage, null, false);
  }

  /**
   * The "goto" extra is added only for a non-empty page. An empty bundle is still passed, which
   * adds nothing to the intent.
   */
  public static void startSetup(Context context, String gotoPage) {
    final String setupIntentPackage = "com.calvotro.setup";
    Bundle extras = new Bundle();
    if (!TextUtils.isEmpty(gotoPage)) {
      extras.putString("goto", gotoPage);
    }
    startActivityFromPackage(context, setupIntentPackage, extras, true);
  }

  /**
   * Returns null when the package has no launcher activity; the callers below skip starting in
   * that case.
   */
  private static Intent getLaunchIntentForPackage(Context context, String pkgName) {
    PackageManager packageManager = context.getPackageManager();

    Intent intent = packageManager.getLaunchIntentForPackage(pkgName);
    if (intent != null) {
      // NEW_TASK lets the start succeed from a non-Activity Context.
      intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
      // setPackage(null) removes the package restriction but keeps the component, so the same
      // activity is still targeted.
      intent.setPackage(null);
    } else {
      ALog.e(Launch.class, "getLaunchIntentForPackage return null - package or activity not found");
    }
    return intent;
  }

  private static void startActivityFromPackage(Context context, String pkgName, Bundle extras, boolean emptyTask) {
    Intent intent = getLaunchIntentForPackage(context, pkgName);

    if (extras != null && intent != null) {
      intent.putExtras(extras);
    }

    startActivity(context, intent, emptyTask);
  }

  private static void startActivity(Context context, Intent intent, boolean emptyTask) {
    if (intent != null) {
      intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
      if (emptyTask) {
        // With emptyTask, CLEAR_TOP finishes any activities above the target in its task instead
        // of stacking a new one on top.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      }
      startActivity(context, intent);
    }
  }

  /**
   * Only ActivityNotFoundException is caught and logged; any other exception from startActivity
   * reaches the caller.
   */
  private static void startActivity(Context context, Intent intent) {
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      ALog.w(Launch.class, e, "Couldn't start activity");
    }
  }
}
