package com.calvotro.sdk.v3.merchant;

import android.content.Context;
import android.os.Bundle;

import com.calvotro.common2.settings.SettingFactory;
import com.calvotro.common2.settings.Settings;
import com.calvotro.core.SettingName;
import com.calvotro.sdk.internal.util.UnstableCallClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes settings through the settings provider's calls. getSetting(s) give the value that applies on
 * this device (device over merchant over global, or the default when none is stored); the merchant and device
 * variants give only the merchant-wide or this device's own rows. Writes go to the merchant or this device by
 * the references each setting carries.
 */
public class SettingsConnector extends BaseSettingsConnector {

  public static final String METHOD_GET_SETTINGS = "METHOD_GET_SETTINGS";
  public static final String METHOD_GET_MERCHANT_SETTINGS = "METHOD_GET_MERCHANT_SETTINGS";
  public static final String METHOD_GET_DEVICE_SETTINGS = "METHOD_GET_DEVICE_SETTINGS";
  public static final String METHOD_SET_SETTINGS = "METHOD_SET_SETTINGS";
  public static final String EXTRA_SETTINGS = "EXTRA_SETTINGS";

  public SettingsConnector(Context context) {
    super(context, SettingsContract.AUTHORITY_URI);
  }

  public Setting getSetting(String name) {
    return first(getSettings(name));
  }

  public List<Setting> getSettings(String... names) {
    return getAnySettings(METHOD_GET_SETTINGS, names);
  }

  public Setting getMerchantSetting(String name) {
    return first(getMerchantSettings(name));
  }

  public List<Setting> getMerchantSettings(String... names) {
    return getAnySettings(METHOD_GET_MERCHANT_SETTINGS, names);
  }

  public Settings getMerchantSettings(SettingName... names) {
    return Settings.fromSettingList(getMerchantSettings(toStrings(names)));
  }

  public List<Setting> getDeviceSettings(String... names) {
    return getAnySettings(METHOD_GET_DEVICE_SETTINGS, names);
  }

  public Settings getDeviceSettings(SettingName... names) {
    return Settings.fromSettingList(getDeviceSettings(toStrings(names)));
  }

  public void setSettings(Setting... settings) {
    checkForNullArgument(settings);
    Bundle extras = new Bundle();
    extras.putParcelableArrayList(EXTRA_SETTINGS, new ArrayList<Setting>(Arrays.asList(settings)));
    new UnstableCallClient(context.getContentResolver(), SettingsContract.AUTHORITY_URI)
        .call(METHOD_SET_SETTINGS, null, extras, null);
  }

  /** Stores each setting's value for the whole merchant. */
  public void setMerchantSettings(Settings settings) {
    setSettings(scoped(settings, true));
  }

  /** Stores each setting's value for this device only. */
  public void setDeviceSettings(Settings settings) {
    setSettings(scoped(settings, false));
  }

  private Setting[] scoped(Settings settings, boolean merchant) {
    checkForNullArgument(settings);
    List<Setting> list = settings.asSettingList();
    Setting[] scoped = new Setting[list.size()];
    for (int i = 0; i < scoped.length; i++) {
      scoped[i] = SettingFactory.createSetting(context, list.get(i).getName(), list.get(i).getValue(), merchant);
    }
    return scoped;
  }

  private static String[] toStrings(SettingName... names) {
    checkForNullArgument(names);
    String[] strings = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      strings[i] = names[i].name();
    }
    return strings;
  }

  private static Setting first(List<Setting> settings) {
    return settings == null || settings.isEmpty() ? null : settings.get(0);
  }
}
