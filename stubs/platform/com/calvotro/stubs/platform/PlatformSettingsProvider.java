package com.calvotro.stubs.platform;

import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.calvotro.settings.CloverSettings;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device platform's settings provider (authority CloverSettings.AUTHORITY), for
 * the tests and the start run only (stubs/; not part of the app). It keeps the settings of each
 * table in memory and answers CloverSettings' calls: "GET_<table>" (arg the name) gives the value
 * under "value", "PUT_<table>" (arg the name, the value under "value", null to clear) stores it,
 * "KEYSTORE_UNLOCK" unlocks the key store. The start run and tests give the app its settings here,
 * clover_local_ip (CloverConfig.SETTINGS_IP) among them.
 */
public class PlatformSettingsProvider extends CallProvider {

  private static final String GET = "GET_";
  private static final String PUT = "PUT_";

  private final Map<String, String> values = new ConcurrentHashMap<>();
  private volatile boolean keyStoreUnlocked;

  /**
   * Registers a new one in Robolectric before the application is created (a test with
   * {@code @LazyApplication(LazyLoad.ON)}), so the application's onCreate reads what is put in it.
   * Once the application exists, Robolectric.setupContentProvider(PlatformSettingsProvider.class,
   * CloverSettings.AUTHORITY) does the same.
   */
  public static PlatformSettingsProvider registerBeforeApplication() {
    PlatformSettingsProvider provider = new PlatformSettingsProvider();
    ProviderInfo info = new ProviderInfo();
    info.authority = CloverSettings.AUTHORITY;
    provider.attachInfo(null, info);
    ShadowContentResolver.registerProviderInternal(CloverSettings.AUTHORITY, provider);
    return provider;
  }

  public String get(String table, String name) {
    return values.get(table + "/" + name);
  }

  public void put(String table, String name, String value) {
    if (value == null) {
      values.remove(table + "/" + name);
    } else {
      values.put(table + "/" + name, value);
    }
  }

  public boolean isKeyStoreUnlocked() {
    return keyStoreUnlocked;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Bundle result = new Bundle();
    if (method.startsWith(GET)) {
      result.putString(CloverSettings.KEY_VALUE, get(method.substring(GET.length()), arg));
    } else if (method.startsWith(PUT)) {
      put(method.substring(PUT.length()), arg, extras == null ? null : extras.getString(CloverSettings.KEY_VALUE));
    } else if (CloverSettings.Merchant.CALL_METHOD_KEYSTORE_UNLOCK.equals(method)) {
      keyStoreUnlocked = true;
    } else {
      throw new IllegalArgumentException("unknown method " + method);
    }
    return result;
  }
}
