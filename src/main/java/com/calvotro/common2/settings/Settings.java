/*
 * Wraps a list of SDK settings in a map keyed by setting name and offers typed getters that turn
 * the stored string values into booleans, ints or strings. GetSettingsTask builds instances
 * through fromSettingList, and the static helpers classify a setting as device, merchant or global
 * by which references carry non-empty ids.
 */
package com.calvotro.common2.settings;

import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.core.SettingName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Settings {
  private static final String TAG = "Settings";

  /**
   * Keyed by Setting.getName(); when the source list has duplicate names, the later entry replaces
   * the earlier one.
   */
  private HashMap<String, Setting> mMap = new HashMap<>();

  public Settings() {
  }

  private Settings(List<Setting> settingList) {
    // Only the first element is checked for null: a list starting with null yields an empty map,
    // while a null later in the list is not skipped.
    if (settingList == null || settingList.isEmpty() || settingList.get(0) == null) {
      return;
    }
    for (Setting aSetting : settingList) {
      mMap.put(aSetting.getName(), aSetting);
    }
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Setting aSetting = mMap.get(key);
    // Unlike getBoolean(key), a value that is present but empty returns the default here.
    if (aSetting == null || TextUtils.isEmpty(aSetting.getValue())) {
      return defaultValue;
    }
    return convertToBoolean(aSetting.getValue());
  }

  public boolean getBoolean(String key) throws IllegalArgumentException {
    Setting aSetting = mMap.get(key);
    if (aSetting == null) {
      throw new IllegalArgumentException(
          String.format(Locale.US, "Couldn't find a setting name %s", key));
    }
    // An empty or null value converts to false rather than throwing.
    return convertToBoolean(aSetting.getValue());
  }

  public int getInt(String key, int defaultValue) {
    Setting aSetting = mMap.get(key);
    if (aSetting == null || TextUtils.isEmpty(aSetting.getValue())) {
      return defaultValue;
    }
    // A non-numeric value throws NumberFormatException; only missing or empty values fall back to
    // the default.
    return convertToInt(aSetting.getValue());
  }

  public int getInt(String key) throws IllegalArgumentException {
    Setting aSetting = mMap.get(key);
    if (aSetting == null || TextUtils.isEmpty(aSetting.getValue())) {
      throw new IllegalArgumentException(
          String.format(Locale.US, "Couldn't find a setting name %s", key));
    }
    return Integer.valueOf(aSetting.getValue());
  }

  public String getString(SettingName settingName) {
    return getString(settingName.name());
  }

  public String getString(String key, String defaultValue) {
    // Both a missing setting and an empty value return the default.
    String result = getString(key);
    return TextUtils.isEmpty(result) ? defaultValue : result;
  }

  public String getString(String key) {
    Setting aSetting = mMap.get(key);
    if (aSetting == null) {
      return null;
    }
    return aSetting.getValue();
  }


  // *** Convert between String and Setting objects ***
  /**
   * Build a Settings object from a list of SDK settings, keyed by setting name.
   * @param settingList the SDK settings to wrap
   * @return a Settings object holding the given settings
   */
  public static Settings fromSettingList(List<Setting> settingList) {
    return new Settings(settingList);
  }


  public ArrayList<Setting> asSettingList() {
    return new ArrayList<>(mMap.values());
  }

  public Setting getSetting(String key) {
    return mMap.get(key);
  }

  public static boolean isDeviceSpecificSetting(Setting aSetting) {
    if (aSetting == null) {
      return false;
    }
    return aSetting.isNotNullMerchantRef()
        && !TextUtils.isEmpty(aSetting.getMerchantRef().getId())
        && aSetting.isNotNullDevice()
        && !TextUtils.isEmpty(aSetting.getDevice().getId());
  }

  public static boolean isMerchantSpecificSetting(Setting aSetting) {
    if (aSetting == null) {
      return false;
    }
    return aSetting.isNotNullMerchantRef()
        && !TextUtils.isEmpty(aSetting.getMerchantRef().getId())
        && (aSetting.getDevice() == null || TextUtils.isEmpty(aSetting.getDevice().getId()));
  }

  /**
   * Requires that neither a merchant id nor a device id be set; a setting with a device id but no
   * merchant id fits none of the three checks.
   */
  public static boolean isGlobalDefaultSetting(Setting aSetting) {
    if (aSetting == null) {
      return false;
    }
    return (aSetting.getMerchantRef() == null || TextUtils.isEmpty(aSetting.getMerchantRef().getId()))
          && (aSetting.getDevice() == null || TextUtils.isEmpty(aSetting.getDevice().getId()));
  }


  // *** Convert between String and other value types ***

  public static boolean convertToBoolean(String valueString) {
    // Accepts "true" in any case or "1"; any other text, including "yes" or "2", gives false.
    return Boolean.TRUE.equals("true".equalsIgnoreCase(valueString) || "1".equalsIgnoreCase(valueString));
  }

  public static int convertToInt(String valueString) {
    return Integer.valueOf(valueString);
  }

  public static boolean getBooleanFromSetting(Setting setting) {
    if (setting == null || TextUtils.isEmpty(setting.getValue())) {
      return false;
    }
    try {
      // Only integers above zero count as true, so "1" is true but "0", "-1" and "true" all give
      // false, the last after logging the parse failure.
      return Integer.valueOf(setting.getValue()) > 0;
    } catch (NumberFormatException e) {
      ALog.e(TAG, "Setting name: %s could not be parsed as an integer (%s)", setting, e);
      return false;
    }
  }

}
