package com.calvotro.stubs.platform;

import android.os.Bundle;

/**
 * Stand-in for the lockscreen app's provider (authority AUTHORITY), for the tests only (stubs/; not
 * part of the app); register it with Robolectric.setupContentProvider(LockscreenProvider.class,
 * AUTHORITY). It keeps whether the screen is locked: its call "unlockHash" unlocks it for the
 * default employee, answering "result" true when it was locked.
 */
public class LockscreenProvider extends CallProvider {

  public static final String AUTHORITY = "com.calvotro.lockscreen";

  public volatile boolean locked = true;

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!"unlockHash".equals(method)) {
      throw new UnsupportedOperationException(method);
    }
    Bundle result = new Bundle();
    result.putBoolean("result", locked);
    locked = false;
    return result;
  }
}
