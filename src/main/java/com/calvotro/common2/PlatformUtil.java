package com.calvotro.common2;

import android.app.Activity;
import android.os.Build;
import android.view.Display;

public class PlatformUtil {

  /** @return whether the current activity's Display ID is not DEFAULT_DISPLAY (non-zero) **/
  public static boolean isRunningOnSecondaryDisplay(Activity activity) {
    // Before Android O this always returns false without checking the display.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;

    return activity.getWindowManager().getDefaultDisplay().getDisplayId() != Display.DEFAULT_DISPLAY;
  }
}
