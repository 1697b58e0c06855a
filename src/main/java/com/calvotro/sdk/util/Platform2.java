package com.calvotro.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Platform checks that may consult the device through a Context.
 */
public class Platform2 {

  private Platform2() {
  }

  public enum Feature {
    CUSTOMER_MODE {
      @Override
      boolean isSupported(Context context) {
        return Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE);
      }
    },
    /** A SIM and mobile data: the handheld models that have telephony. */
    MOBILE_DATA {
      @Override
      boolean isSupported(Context context) {
        return (Platform.isCloverMobile() || Platform.isCloverFlex())
            && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
      }
    },
    /** The customer turns the screen back to the merchant (the mini's swivelling screen). */
    CUSTOMER_ROTATION {
      @Override
      boolean isSupported(Context context) {
        return Platform.isCloverMini();
      }
    };

    abstract boolean isSupported(Context context);
  }

  /** True on a device from the platform's manufacturer. */
  public static boolean isClover() {
    return Platform.MANUFACTURER.equals(Build.MANUFACTURER);
  }

  public static boolean supportsFeature(Context context, Feature feature) {
    return feature.isSupported(context);
  }
}
