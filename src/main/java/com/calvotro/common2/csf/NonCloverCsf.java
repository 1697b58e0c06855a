/*
 * Fallback for unrecognised devices: every operation is a no-op, and getAndroidId keeps the base
 * secure-settings lookup.
 */
package com.calvotro.common2.csf;

import android.content.Context;
import android.os.Build;
import android.util.Log;

class NonCloverCsf extends Csf {
  private static final String TAG = NonCloverCsf.class.getSimpleName();

  NonCloverCsf(final Context context) {
    super(context);
    try {
      // The exception is thrown and caught at once only to log a warning with a stack trace when
      // the manufacturer matches, ignoring case. Construction still completes normally.
      if ("clover".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
        throw new Exception("Creating NonCloverCsf interface on a Clover device, please check " + Csf.class.getName());
      }
    } catch (Exception  e) {
      Log.w(TAG, e);
    }
  }

  public void writeBarcodeReaderUsbIds(final byte[] ids) { }
  public void writeCrashConfigs(final byte[] configs) { }
  public void setPlatformLogging(final boolean enabled) { }
  public void setRebootTime(final String time) { }
  public void sendDebug() { }
}
