/*
 * Chooses one device-specific implementation of a small set of platform operations, based on the
 * build's device name, and keeps it as a process-wide instance. Subclasses either forward the
 * operations to a system service or, on unrecognised devices, do nothing.
 */
package com.calvotro.common2.csf;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public abstract class Csf {
  private static final String TAG = Csf.class.getSimpleName();

  private static Csf INSTANCE = null;

  /**
   * The first call fixes the instance, so contexts passed in later calls are ignored. For example,
   * on a device reporting "maplecutter" the result is a LeafcutterCsf, and an unlisted device name
   * gets NonCloverCsf.
   */
  public static Csf instance(final Context context) {
    if (INSTANCE == null) {
      switch (Build.DEVICE) {
        case "cardhu":     INSTANCE = new GoldleafCsf(context);  break;
        case "leafcutter":
        case "maplecutter": INSTANCE = new LeafcutterCsf(context); break;
        case "bayleaf":    INSTANCE = new BayleafCsf(context);   break;
        case "goldenoak":  INSTANCE = new GoldenoakCsf(context); break;
        case "knottypine":
        case "hollowpine":
        case "bambooleaf": INSTANCE = new Sda660Csf(context); break;
        default:           INSTANCE = new NonCloverCsf(context); break;
      }
    }
    return INSTANCE;
  }

  protected final Context context;

  protected Csf(final Context context) {
    // Only the application context is kept, so the long-lived shared instance does not hold on to
    // an activity or service passed in.
    this.context = context.getApplicationContext();
  }

  public abstract void writeBarcodeReaderUsbIds(final byte[] ids);
  public abstract void writeCrashConfigs(final byte[] configs);
  public abstract void setPlatformLogging(final boolean enabled);
  public abstract void setRebootTime(final String time);
  public abstract void sendDebug();

  /**
   * The default reads ANDROID_ID from the secure settings and may return null.
   */
  public String getAndroidId() {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
}
