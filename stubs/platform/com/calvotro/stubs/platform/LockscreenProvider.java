package com.calvotro.stubs.platform;

import android.os.Bundle;

import com.calvotro.settings.CloverSettings;

/**
 * Stand-in for the lockscreen app's provider (authority AUTHORITY), for the tests only (stubs/; not
 * part of the app); register it with Robolectric.setupContentProvider(LockscreenProvider.class,
 * AUTHORITY). It keeps whether the screen is locked: its call "unlockHash" unlocks it for the
 * default employee, answering "result" true when it was locked. Its call "get" (arg deviceId, merchantId
 * or token) answers under arg what the device holds in the platform's settings (device_id, merchant_id,
 * auth_token), or no value; it hands out no key store of its own.
 */
public class LockscreenProvider extends CallProvider {

  public static final String AUTHORITY = "com.calvotro.lockscreen";

  public volatile boolean locked = true;

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Bundle result = new Bundle();
    if ("get".equals(method)) {
      String setting = "deviceId".equals(arg) ? "device_id" : "merchantId".equals(arg) ? "merchant_id"
          : "token".equals(arg) ? "auth_token" : null;
      if (setting != null) {
        result.putString(arg, CloverSettings.Merchant.getString(getContext().getContentResolver(), setting));
      }
      return result;
    }
    if (!"unlockHash".equals(method)) {
      throw new UnsupportedOperationException(method);
    }
    result.putBoolean("result", locked);
    locked = false;
    return result;
  }
}
