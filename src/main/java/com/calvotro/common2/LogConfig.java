/*
 * Keeps a process-wide debug flag that starts from the app's BuildConfig.DEBUG and can be turned
 * on for a set number of minutes, either by calling startDebug or by a "start_debug_app" app
 * notification. The window is stored in default shared preferences under "debug" and
 * "debug_until", so init can resume or expire it after a process restart. When the window ends, a
 * task on a single-thread scheduled executor resets DEBUG to the build default.
 */
package com.calvotro.common2;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.v1.app.AppNotification;
import com.calvotro.sdk.v1.app.AppNotificationReceiver;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LogConfig {
  private static final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);

  /**
   * Volatile because the executor thread writes it while other threads read it.
   */
  public volatile static boolean DEBUG;
  public volatile static String APP_PACKAGE_NAME = "";
  /**
   * The value DEBUG returns to when a window ends; it stays true if init has not run or
   * BuildConfig could not be read.
   */
  private volatile static boolean DEFAULT_DEBUG = true;
  private static final DebugReceiver DEBUG_RECEIVER = new DebugReceiver();

  public static void init(Context context) {
    final Context appContext = context.getApplicationContext();
    APP_PACKAGE_NAME = appContext.getPackageName();
    DEFAULT_DEBUG = getDefaultDebug(appContext);
    // This must run before the preference is read: an expired window removes "debug" here, so
    // DEBUG falls back to the build default instead of a stale true.
    checkDebugWindow(appContext);
    DEBUG = isDebugPref(context, DEFAULT_DEBUG);
    DEBUG_RECEIVER.register(context);
  }

  /**
   * Reads the static DEBUG field of <package>.BuildConfig by reflection; any failure is printed
   * and leaves the result true.
   */
  private static boolean getDefaultDebug(Context context) {
    boolean ret = true;
    String packageName = context.getPackageName();
    String className = packageName + ".BuildConfig";
    try {
      Class<?> cls = Class.forName(className);
      Field debug = cls.getField("DEBUG");
      if (debug != null) {
        ret = debug.getBoolean(null);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  public static void startDebug(Context context, final int minutes) {
    if (DEBUG) { return; } // don't need to do anything

    final Context appContext = context.getApplicationContext();

    // The end time is stored so checkDebugWindow can reschedule the end after a restart; the long
    // factor avoids int overflow, e.g. 30 minutes gives now + 1,800,000 ms.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putLong("debug_until", System.currentTimeMillis() + minutes * 60000L).commit();
    setDebugPref(context, true);
    DEBUG = true;

    ALog.d(LogConfig.class, "starting debug for %sm", minutes);
    exec.schedule(new Runnable() {
      @Override
      public void run() {
        ALog.d(LogConfig.class, "stopping debug");
        removeDebugPref(appContext);
        DEBUG = DEFAULT_DEBUG;
      }
    }, minutes, TimeUnit.MINUTES);
  }

  private static boolean isDebugPref(Context context, boolean defaultDebug) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("debug", defaultDebug);
  }

  private static void setDebugPref(Context context, boolean debug) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("debug", debug).commit();
  }

  private static void removeDebugPref(Context context) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().remove("debug").remove("debug_until").commit();
  }

  private static void checkDebugWindow(final Context appContext) {
    // -1 means no window was stored; an expired window is cleared at once, and a live one gets an
    // end task for its remaining milliseconds.
    long until = PreferenceManager.getDefaultSharedPreferences(appContext).getLong("debug_until", -1);
    if (until < 0) { return; }
    long remaining = until - System.currentTimeMillis();
    if (remaining <= 0) {
      removeDebugPref(appContext);
      return;
    }
    exec.schedule(new Runnable() {
      @Override
      public void run() {
        removeDebugPref(appContext);
        DEBUG = DEFAULT_DEBUG;
      }
    }, remaining, TimeUnit.MILLISECONDS);
  }

  public static class DebugReceiver extends AppNotificationReceiver {
    @Override
    public void onReceive(Context context, AppNotification appNotification) {
      if (appNotification == null) { return; }
      ALog.d(this, "received app notification: %s", appNotification.appEvent);
      try {
        String event = appNotification.appEvent;
        // The payload may be JSON such as {"timeout":15} for a 15-minute window; an empty or
        // unparsable payload keeps the 1-minute default.
        if ("start_debug_app".equals(event)) {
          String payload = appNotification.payload;
          int timeoutMin = 1;
          if (!TextUtils.isEmpty(payload)) {
            try {
              JSONObject o = new JSONObject(payload);
              if (o.has("timeout")) {
                timeoutMin = o.getInt("timeout");
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          startDebug(context, timeoutMin);
        }
      } catch (Throwable t) {
        ALog.e(this, t, "unhandled error processing app notification");
      }
    }
  }
}
