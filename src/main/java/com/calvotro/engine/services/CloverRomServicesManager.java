/*
 * Static wrappers around the "com.calvotro.service.provider" content provider that ask the system
 * side to lock the screen, change locale or currency, force-stop an app, reboot, master clear or
 * send debug data. Reboot, master clear, debug and pin-length changes happen only when isNewCsf
 * says the newer interface is present. That check uses a provider API version cached process-wide
 * in sApiVersion. Error handling varies: some calls catch and log, while the others let provider
 * exceptions reach the caller. The proximity sensor is switched off by writing directly to a sysfs
 * file.
 */
package com.calvotro.engine.services;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.util.Platform2;
import com.calvotro.settings.CloverSettings;

import java.io.FileWriter;
import java.io.IOException;

public class CloverRomServicesManager {

    /**
     * Key under which the provider's getApiVersion reply carries the version number.
     */
    private final static String EXTRA_API_VERSION   = "version";

    private static final Uri AUTHORITY_URI;

    private static final String AUTHORITY = "com.calvotro.service.provider";

    /**
     * Method names passed to ContentResolver.call; they must match the names the provider handles.
     */
    private static final String CALL_SEND_DEBUG     = "sendDebug";

    private static final String CALL_METHOD_GET_API_VERSION = "getApiVersion";

    private static final String CALL_METHOD_LOCK_NOW        = "lockNow";

    private static final String CALL_METHOD_SET_LOCALE      = "setLocale";

    private static final String CALL_METHOD_SET_CURRENCY    = "setCurrency";

    private static final String CALL_METHOD_FORCE_STOP      = "forceStop";

    private static final String EXTRA_SET_LOCALE_LANGUAGE   = "setLocale_language";

    private static final String EXTRA_SET_LOCALE_COUNTRY    = "setLocale_country";

    private static final String EXTRA_FORCE_STOP_PACKAGE    = "forceStop_package";

    private static final String CALL_METHOD_REBOOT          = "reboot";

    private static final String CALL_METHOD_MASTER_CLEAR    = "masterClear";


    /*
     * System sysfs
     */

    private static final String PROXIMITY_SENSOR_SYSFS_ENABLE = "/sys/devices/platform/tegra_quanta.0/EnableTrBWakeup";

    /**
     * Cache of the API version: -1 means not yet known and is asked again, 0 means unsupported,
     * and a positive value is the version.
     */
    private static int sApiVersion = -1;

    static {
         AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    }


    /**
     * Locks the screen.
     *
     * @param context.
     */
    public static void lockNow(final Context context) {
        // No try/catch here, so any exception thrown by the provider reaches the caller.
        context.getContentResolver().call(AUTHORITY_URI, CALL_METHOD_LOCK_NOW, null, null);
    }

    /**
     * Sets the Locale for the system.
     *
     * @param context.
     */
    public static void setLocale(final Context context, final String language, final String country) {
        Bundle extra = new Bundle();

        extra.putString(EXTRA_SET_LOCALE_LANGUAGE, language);
        extra.putString(EXTRA_SET_LOCALE_COUNTRY, country);

        // Language and country go in the extras bundle, and the arg is left null.
        context.getContentResolver().call(AUTHORITY_URI, CALL_METHOD_SET_LOCALE, null, extra);
    }

    /**
     * Sets the system currency on Clover devices.
     *
     * @param context
     * @param currencyCode
     */
    public static void setCurrency(final Context context, final String currencyCode) {
        // Skipped entirely on non-Clover platforms. Failures are logged, not thrown.
        if (Platform2.isClover()) {
          try {
            // Unlike the locale, the currency code travels as the call arg, not in extras.
            context.getContentResolver().call(AUTHORITY_URI, CALL_METHOD_SET_CURRENCY, currencyCode, null);
          }
          catch  (final Exception e) {
            ALog.e(CloverRomServicesManager.class, e, "failed to set currency");
          }
        }
    }

    /**
     * Force stopping an application.
     *
     * @param context.
     * @param packageName.
     */
    public static void forceStop(final Context context, final String packageName) {
        Bundle extra = new Bundle();

        extra.putString(EXTRA_FORCE_STOP_PACKAGE, packageName);

        context.getContentResolver().call(AUTHORITY_URI, CALL_METHOD_FORCE_STOP, null, extra);
    }

    /**
     *  reboot the device
     */
    public static void reboot(final Context context) {
        // Does nothing when the newer interface is missing, and gives no signal that nothing
        // happened.
        if (isNewCsf(context)) {
            context.getContentResolver().call(AUTHORITY_URI,
                                              CALL_METHOD_REBOOT,
                                              null,
                                              null);
        }
    }

    public static void masterClear(final Context context) {
        if (isNewCsf(context)) {
            context.getContentResolver().call(AUTHORITY_URI,
                                              CALL_METHOD_MASTER_CLEAR,
                                              null,
                                              null);
        }

    }

    public static void sendDebug(final Context context) {
      if (isNewCsf(context)) {
        try {
          context.getContentResolver().call(AUTHORITY_URI, CALL_SEND_DEBUG, null, null);
        } catch (Exception ex) {
          ALog.w(CloverRomServicesManager.class, "send debug failed: %s", ex);
        }
      }
    }

    public static void setPinLength(final Context context, final int pinLength) {
      // Only lengths 1 through 6 are accepted; 0, negatives and 7 or more return silently.
      if ((pinLength <= 0) || (pinLength > 6)) {
        return;
      }
      if (isNewCsf(context)) {
        // Stored as a string in merchant settings instead of going through a provider call.
        CloverSettings.Merchant.putString(context.getContentResolver(), "pin_length", Integer.toString(pinLength));
      }
  }

    /**
     * Get the  Csf api version
     *
     * @param context
     * @return int value representing the api version; 0 if not supported, -1 if it could not be read.
     */
    public static int getApiVersion(final Context context) {
        // Any value other than -1, including 0, is final for the life of the process.
        if (sApiVersion != -1) {
            return sApiVersion;
        }

        if (Platform2.isClover()) {
            try {
                final Bundle res = context.getContentResolver().call(AUTHORITY_URI, CALL_METHOD_GET_API_VERSION, null, null);

                // A null reply leaves -1 in place, so the next call asks again; a reply without
                // the key yields 0.
                if (res != null) {
                    sApiVersion = res.getInt(EXTRA_API_VERSION, 0);
                }
            } catch (UnsupportedOperationException ex) {
                ALog.w(context, ex, "UnsupportedOperationException getting csf api version");
                // An unsupported provider call is cached as 0, meaning no newer interface.
                sApiVersion = 0;
            } catch (Exception ex) {
                ALog.w(context, ex, "exception getting csf api version");
                // Other failures reset to -1 so a later call retries.
                sApiVersion = -1;
            }
        } else {
            sApiVersion = 0;
        }

        return sApiVersion;
    }

    /**
     * Check if the new api is supported.
     *
     * @param context Context of the application.
     * @return Boolean flag indicating if the new api is supported.
     */
    public static boolean isNewCsf(final Context context) {
        // A Station needs an API version above 0; other Clover devices always qualify; non-Clover
        // devices never do. So a Station reporting 0 gets false, while a non-Station Clover device
        // gets true without ever querying.
        return (Platform.isCloverStation() && getApiVersion(context) > 0) || (Platform2.isClover() && !Platform.isCloverStation());
    }

    /**
     * Disable the mobile proximity sensor.
     *
     * @param context Context of the application.
     */
    public static void disableMobileProximitySensor(final Context context) {
        // Only on Clover Mobile; writing "0" to the sysfs node turns the sensor off, and any
        // failure is logged.
        if (Platform.isCloverMobile()) {
            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(PROXIMITY_SENSOR_SYSFS_ENABLE);
                fileWriter.write("0");
                ALog.i(context, "successfully disabled proximity sensor");
            } catch (Exception ex) {
                ALog.e(context, ex, "exception disabling proximity sensor");
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        // Nothing to do.
                    }
                }
            }
        }
    }
}
