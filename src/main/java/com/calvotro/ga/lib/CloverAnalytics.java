/*
 * Delivers analytics hits to a content provider, whose authority comes from the ga_authority
 * string, through ContentResolver.call with the method "send". Before packing a hit into a Bundle,
 * send fills in a missing tracking ID, lets applyCustomDimensions add dimensions, and adds the
 * app's version name and app name.
 */
package com.calvotro.ga.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class CloverAnalytics {
  public static final String METHOD_SEND = "send";
  public static final String EXTRA_HIT = "hit";
  public static final String VERSION_NAME = "version";
  public static final String APP_NAME = "app";

  private static final String TAG = CloverAnalytics.class.getSimpleName();

  private final Context context;
  private final Uri uri;

  public CloverAnalytics(Context context) {
    this.context = context;
    this.uri = Uri.parse("content://" + context.getString(R.string.ga_authority));
  }

  /**
   * Every exception is caught and logged, so a failed send never reaches the caller.
   */
  public void send(Hit hit) {
    try {
      if (hit.trackingId == null) {
        // The tracking ID is looked up by name in the calling app's package; getIdentifier returns
        // 0 when no such string exists, and then the hit is dropped.
        int trackingId = context.getResources().getIdentifier("ga_trackingId", "string", context.getPackageName());
        if (trackingId == 0) {
          Log.w(TAG, "unable to obtain tracking ID, hit ignored");
          return;
        }
        hit.trackingId = context.getString(trackingId);
      }

      applyCustomDimensions(hit);

      Bundle extras = new Bundle();
      extras.setClassLoader(getClass().getClassLoader());
      extras.putParcelable(EXTRA_HIT, hit);

      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      String appName = context.getResources().getString(R.string.app_name);

      extras.putString(VERSION_NAME, packageInfo.versionName);
      extras.putString(APP_NAME, appName);

      context.getContentResolver().call(uri, METHOD_SEND, null, extras);
    } catch (Exception e) {
      Log.e(TAG, "failed to send hit", e);
    }
  }

  /**
   * Runs on every send, after the tracking ID is set and before the hit is packed, so a subclass
   * can append dimensions with customDimension.
   */
  public void applyCustomDimensions(Hit hit) {
    // no-op by default unless override by the implementing class
  }
}
