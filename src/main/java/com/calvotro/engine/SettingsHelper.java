/*
 * Reads a fixed set of merchant settings from the device settings store and turns them into a
 * Bundle of typed values. The static name sets decide which settings are requested and whether
 * each value is stored as a boolean, int or string, so a setting is only fetched if it is in one
 * of them. getUpdatedProperties drives the flow: it fetches through loadProperties, skips global
 * defaults, renames each key through getMerchantPropName and turns the signature threshold into a
 * per-currency JSON map. The currency for that map is looked up once and then kept in a static
 * field.
 */
package com.calvotro.engine;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.settings.Settings;
import com.calvotro.content.JsonContent;
import com.calvotro.core.SettingName;
import com.calvotro.engine.providers.SettingsDefaults;
import com.calvotro.engine.providers.SettingsProvider;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SettingsHelper {

  /**
   * Names whose values are read as booleans; being in this set also adds the name to the fetch
   * request.
   */
  private static final HashSet<String> BOOLEAN_SETTINGS = new HashSet<String>();

  static {
    BOOLEAN_SETTINGS.add(SettingName.ON_PAPER_TIP_SIGNATURES.name());
    BOOLEAN_SETTINGS.add(SettingName.TIPS_ENABLED.name());
  }

  private static final HashSet<String> INTEGER_SETTINGS = new HashSet<String>();

  private static final HashSet<String> STRING_SETTINGS = new HashSet<String>();

  static {
    STRING_SETTINGS.add(SettingName.SIGNATURE_THRESHOLD.name());
  }

  /**
   * Default currency, filled in on the first signature-threshold conversion and reused for the
   * rest of the process, even if the merchant's default changes later.
   */
  private static String currency;
  private static List<Setting> loadProperties(Context context) {
    SettingsConnector settingsConnector = new SettingsConnector(context);
    try {

      ALog.d(SettingsHelper.class, "Getting settings");
      // Setting the number of items in the string array below.
      String[] settingsNames = new String[BOOLEAN_SETTINGS.size() + INTEGER_SETTINGS.size() + STRING_SETTINGS.size()];
      // index runs across all three loops, so each set continues where the previous one stopped;
      // the order within each HashSet is unspecified.
      int index = 0;
      Iterator<String> iterator;
      for (iterator = BOOLEAN_SETTINGS.iterator(); iterator.hasNext(); ) {
        settingsNames[index] = iterator.next();
        index++;
      }

      for (iterator = INTEGER_SETTINGS.iterator(); iterator.hasNext(); ) {
        settingsNames[index] = iterator.next();
        index++;
      }

      for (iterator = STRING_SETTINGS.iterator(); iterator.hasNext(); ) {
        settingsNames[index] = iterator.next();
        index++;
      }

      return settingsConnector.getSettings(settingsNames);
    } catch (IllegalArgumentException ie) {
      ALog.e(SettingsProvider.class, "-- Got exception trying to get device settings --");
    }
    // Reached only after the connector throws IllegalArgumentException; getUpdatedProperties
    // treats null as no settings.
    return null;
  }

  /**
   * Lowercases the setting name, e.g. TIPS_ENABLED becomes tips_enabled, then passes it to
   * JsonContent.toCamelCase to form the Bundle key.
   */
  private static String getMerchantPropName(String settingName) {
    settingName = settingName.toLowerCase();
    settingName = JsonContent.toCamelCase(settingName);
    return settingName;
  }

  public static Bundle getUpdatedProperties(Context context) {
    List<Setting> deviceSettings = loadProperties(context);
    Bundle bundle = new Bundle();
    // A failed fetch gives an empty Bundle rather than null, so callers can read it without a null
    // check.
    if (deviceSettings == null) {
      ALog.e(SettingsProvider.class, "Device settings is null! returning");
      return bundle;
    }
    for (Setting setting : deviceSettings) {
      String value = setting.getValue();
      String name = setting.getName();
      // Entries flagged by Settings.isGlobalDefaultSetting get no key in the Bundle at all.
      if (Settings.isGlobalDefaultSetting(setting)) {
        continue;
      }
      String merchantPropName = getMerchantPropName(name);
      // Boolean and integer settings with an empty or null value are skipped, while string
      // settings are stored even when empty; in this else-if chain the first matching set wins.
      if (BOOLEAN_SETTINGS.contains(name) && !TextUtils.isEmpty(value)) {
        bundle.putBoolean(merchantPropName, Settings.convertToBoolean(value));
      } else if (INTEGER_SETTINGS.contains(setting.getName()) && !TextUtils.isEmpty(value)) {
        bundle.putInt(merchantPropName, Integer.valueOf(value));
      } else if (STRING_SETTINGS.contains(setting.getName())) {
        if (SettingName.SIGNATURE_THRESHOLD.name().equals(name)) {
          // Only the signature threshold is rewritten before storing; other string settings pass
          // through unchanged.
          value = handleSignatureThresholdSetting(context, value);
        }
        bundle.putString(merchantPropName, value);
      }
    }
    return bundle;
  }

  /**
   * Wraps the numeric threshold in a one-entry JSON object keyed by the cached currency. For value
   * "2500" and currency c, the result maps c to 2500. A null or non-numeric value becomes 0,
   * because Long.valueOf throws NumberFormatException for it. Any Jackson failure gives the string
   * {} instead.
   */
  private static String handleSignatureThresholdSetting(Context context, String value) {
    Long signatureThresholdValue;
    try {
      signatureThresholdValue = Long.valueOf(value);
    } catch (NumberFormatException e) {
      signatureThresholdValue = Long.valueOf("0");
    }
    // Checked before each use, so the defaults lookup runs only once per process.
    if (currency == null) {
      currency = SettingsDefaults.getMerchantProperties(context).getDefaultCurrency();
    }
    try {
      Map<String, Long> sigThresholdMap = new HashMap<String, Long>();
      sigThresholdMap.put(currency, signatureThresholdValue);
      value = Json.mapper.writeValueAsString(sigThresholdMap);
    } catch (JsonParseException e) {
      ALog.e(SettingsHelper.class, e, "sig-threshold error json parsing");
      value = "{}";
    } catch (JsonMappingException e) {
      ALog.e(SettingsHelper.class, e, "sig-threshold error json mapping");
      value = "{}";
    } catch (IOException e) {
      ALog.e(SettingsHelper.class, e, "sig-threshold error i/o");
      value = "{}";
    }
    return value;
  }
}
