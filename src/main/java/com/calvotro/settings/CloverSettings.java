package com.calvotro.settings;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * The device platform's settings contract. Its provider belongs to another program of the device;
 * it answers call() on a table's CONTENT_URI with "GET_<table>" (arg the name, the result under
 * "value") and "PUT_<table>" (arg the name, the value under "value" in the extras).
 * ENGINE_CONTENT_URI is the platform provider that hands out the device's identity and key store
 * through call("get", "deviceId" | "merchantId" | "token" | "keyStore").
 */
public final class CloverSettings {

  public static final String AUTHORITY = "com.calvotro.platform.settings";

  public static final Uri ENGINE_CONTENT_URI = Uri.parse("content://com.calvotro.lockscreen");

  public static final String KEY_VALUE = "value";

  private CloverSettings() {
  }

  /** The merchant and device settings: merchant_id, device_id, auth_token, device_cn and the like. */
  public static final class Merchant {
    public static final String TABLE = "merchant";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    public static final String CALL_METHOD_GET = "GET_" + TABLE;
    public static final String CALL_METHOD_PUT = "PUT_" + TABLE;
    /** Asks the platform to unlock the device key store so its entries can be read. */
    public static final String CALL_METHOD_KEYSTORE_UNLOCK = "KEYSTORE_UNLOCK";

    private static final String TAG = "CloverSettings";

    private Merchant() {
    }

    /** The setting's value, or null when it is unset or the platform provider is not there. */
    public static String getString(ContentResolver resolver, String name) {
      Bundle result = call(resolver, CALL_METHOD_GET, name, null);
      return result == null ? null : result.getString(KEY_VALUE);
    }

    /** Stores value (null clears the setting); nothing happens when the platform provider is not there. */
    public static void putString(ContentResolver resolver, String name, String value) {
      Bundle extras = new Bundle();
      extras.putString(KEY_VALUE, value);
      call(resolver, CALL_METHOD_PUT, name, extras);
    }

    public static void keyStoreUnlock(ContentResolver resolver) {
      call(resolver, CALL_METHOD_KEYSTORE_UNLOCK, null, null);
    }

    private static Bundle call(ContentResolver resolver, String method, String arg, Bundle extras) {
      try {
        return resolver.call(CONTENT_URI, method, arg, extras);
      } catch (IllegalArgumentException | SecurityException e) {
        Log.w(TAG, CONTENT_URI + " not available: " + method + " " + arg);
        return null;
      }
    }
  }
}
