/*
 * Collects the names used to reach a system content provider through ContentResolver.call (its
 * authority and URI, call method names and bundle extra keys) and reads that provider's API
 * version with them.
 */
package com.calvotro.sdk.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

final class CsfContract {
  private CsfContract() {
  }

  public static final String AUTHORITY = "com.calvotro.service.provider";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  public static final String CALL_METHOD_GET_ADDITIONAL_DISPLAY_INFO = "getAddtlDispInfo";
  public static final String SET_CUSTOMER_MODE_METHOD = "setCustomerMode";

  public static final String EXTRA_DISPLAY_ID = "display";
  public static final String EXTRA_REQUIRE_PIN = "requirePin";
  public static final String EXTRA_IS_SECURE_TOUCH_DISPLAY = "isSecureTouchDisplay";

  public static final String CALL_METHOD_GET_API_VERSION = "getApiVersion";
  public static final String EXTRA_API_VERSION = "version";

  static int getCsfApiVersion(Context context) {
    try {
      ContentResolver resolver = context.getContentResolver();
      Bundle response = resolver.call(AUTHORITY_URI, CALL_METHOD_GET_API_VERSION, null, null);
      // A missing provider makes the call throw, and a null response makes getInt throw; both land
      // in the catch, so -1 stands for an absent key and any failure alike.
      return response.getInt(EXTRA_API_VERSION, -1);
    } catch (Exception e) {
      return -1;
    }
  }
}
