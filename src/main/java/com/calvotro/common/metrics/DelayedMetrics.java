/*
 * Holds the context, resolver and app details that metric writers share, and lets a subclass batch
 * its work through a delayed flush on the main thread. A subclass implements queueFlushNow, and
 * queueFlushDelayed calls it later. The subclass checks shouldSendMetrics before each write and
 * builds point names with getPointName.
 */
package com.calvotro.common.metrics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.settings.CloverSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/* package */ abstract class DelayedMetrics {
  protected final Context mContext;
  private final String mAppPrefix;
  protected final int mAppVersionCode;
  protected final Handler mMainHandler;
  protected final ContentResolver mResolver;
  protected final String mMerchantId;

  public DelayedMetrics(Context context) {
    mContext = context.getApplicationContext();
    // For package "com.calvotro.register" the prefix is "app.register.".
    mAppPrefix = "app." + context.getPackageName().replaceFirst("^com.calvotro.", "") + ".";
    mAppVersionCode = getPackageVersion(context);
    // Bound to the main looper, so delayed flushes run on the main thread.
    mMainHandler = new Handler(Looper.getMainLooper());
    mResolver = mContext.getContentResolver();
    mMerchantId = CloverSettings.Merchant.getString(mResolver, "merchant_id");
  }

  protected final boolean shouldSendMetrics() {
    return deviceHasCloverAccount(mContext) && deviceHasMetrics(mContext);
  }

  protected final void queueFlushDelayed() {
    // The delay is 200000 ms, about 200 seconds; each call posts a separate runnable.
    mMainHandler.postDelayed(new Runnable() {
      @Override public void run() { queueFlushNow(); }
    }, 200000);
  }

  protected abstract void queueFlushNow();

  @Deprecated
  protected final String getTagsJson(List<Tag> tags) {
    // Null tags give an empty array, so the result is "[]" and never null.
    List<Tag> tagsList = new ArrayList<Tag>();
    if (tags != null) {
      tagsList.addAll(tags);
    }
    final JSONArray jsonTags = new JSONArray();
    for (Tag tag : tagsList) {
      jsonTags.put(tag.getJSONObject());
    }
    return jsonTags.toString();
  }

  private static final boolean deviceHasCloverAccount(Context context) {
    return CloverAccount.getAccount(context) != null;
  }

  /**
   * Returns true only when the metrics package is installed. A missing package returns false
   * without logging; any other failure is logged and also returns false.
   */
  private static final boolean deviceHasMetrics(Context context) {
    try {
      context.getPackageManager().getApplicationInfo("com.calvotro.metrics", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
    } catch (Exception e) {
      ALog.e(DelayedMetrics.class, e, "Unexpected RuntimeException in PackageManager");
    }
    return false;
  }

  protected String getPointName(String name) {
    if (name == null) {
      return null;
    }
    // Don't add prefix if explicitly specified by prefix char /
    if (name.startsWith("/")) {
      // For example, "/sys.boot" becomes "sys.boot", while "boot" becomes the app prefix followed
      // by "boot".
      return name.substring(1, name.length());
    } else {
      return mAppPrefix + name;
    }
  }

  private static int getPackageVersion(Context context) {
    PackageManager manager = context.getPackageManager();
    try {
      PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
      return info.versionCode;
    } catch (PackageManager.NameNotFoundException ex) {
      // Falls back to 0 when the package cannot be found.
      return 0;
    }
  }
}
