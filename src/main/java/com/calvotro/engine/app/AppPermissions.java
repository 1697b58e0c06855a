/*
 * Chooses, caches and replaces the single object that answers permission checks for calling apps.
 * The static instance() reads a merchant setting naming the implementation class, builds it by
 * reflection, and falls back to TokenAppPermissions when the setting is missing, empty or
 * unusable. Subclasses supply the isAllowed and checkAllowed answers. Each new object registers a
 * settings observer, and a settings change clears the cached instance after a one-second delay, so
 * the next instance() call reads the setting again and builds a fresh object. The static instance
 * is guarded by the AppPermissions class lock.
 */
package com.calvotro.engine.app;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;
import com.calvotro.core.SettingName;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;
import com.calvotro.sdk.v3.merchant.SettingsContract;

import java.util.concurrent.TimeUnit;

public abstract class AppPermissions {
  protected static final Handler mainHandler = new Handler(Looper.getMainLooper());
  private static final Handler settingsDelayHandler = new Handler(Looper.getMainLooper());

  protected static AppPermissions instance;
  protected final ContentObserver settingsObserver;
  protected final Context context;

  /**
   * Get the instance of AppPermissions based on the settings implementation name. If the
   * implementation cannot be instantiated, use TokenAppPermissions.
   */
  public static synchronized AppPermissions instance(Context context) {
    // Lazy creation under the class lock; the observer's reset takes the same lock, so a reset
    // cannot interleave with construction.
    if (instance == null) {
      String className = TokenAppPermissions.class.getName();
      SettingsConnector connector = new SettingsConnector(context);
      Setting setting = connector.getSetting(SettingName.APP_PERMISSIONS_IMPL.name());
      if (setting != null) {
        String value = setting.getValue();
        // A missing setting or an empty value keeps the TokenAppPermissions default.
        if (!TextUtils.isEmpty(value)) {
          className = value;
        }
      }
      try {
        // The named class needs a constructor taking exactly one Context. Any failure falls to the
        // catch below: an unknown class, no such constructor, or a class that is not an
        // AppPermissions (ClassCastException).
        instance = (AppPermissions) Class.forName(className).getDeclaredConstructor(Context.class).newInstance(context);
        ALog.i(AppPermissions.class, "New app permissions instance: %s", instance);
      } catch (Exception e) {
        ALog.e(AppPermissions.class, e, "Unable to instantiate app permission instance for class: %s, using token permissions", className);
        instance = new TokenAppPermissions(context);
      }
      // Monitor the implementation type
      Counters.instance(context).increment(AppPermissions.class.getSimpleName() + ".instance." + instance.getClass().getSimpleName());
    }
    return instance;
  }

  protected AppPermissions(Context context) {
    this.context = context;
    this.settingsObserver = new SettingsObserver();
    // With notifyForDescendants false, only notifications for this exact URI reach the observer.
    this.context.getContentResolver().registerContentObserver(SettingsContract.Setting.CONTENT_URI, false, settingsObserver);
  }

  public abstract boolean isAllowed(final Permission permission);

  public abstract void checkAllowed(Permission permission) throws SecurityException;

  public abstract boolean isAllowed(final String packageName, final Permission permission);

  public abstract void checkAllowed(String packageName, Permission permission) throws SecurityException;

  /**
   * Settings observer to invalidate the AppPermissions instance
   */
  private class SettingsObserver extends ContentObserver {
    public SettingsObserver() {
      super(mainHandler);
    }

    @Override
    public void onChange(boolean selfChange) {
      // Debounce: a pending reset is dropped before a new one is posted, so a burst of changes
      // within a second clears the instance once, one second after the last change.
      settingsDelayHandler.removeCallbacksAndMessages(null);
      settingsDelayHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          synchronized (AppPermissions.class) {
            // Invalidate the singleton implementation
            instance = null;
          }
        }
      }, TimeUnit.SECONDS.toMillis(1));
    }
  }
}
