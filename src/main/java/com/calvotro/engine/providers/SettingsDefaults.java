/*
 * Supplies fallback values for merchant settings when the real value is not available.
 * getFallbackDefaultValue first tries the merchant properties stored as a settings string, but
 * only when asked to on a first sync. Otherwise, or when that yields nothing, it uses the defaults
 * declared on each SettingName constant. Both sources are cached in static fields: the defaults
 * map is built once and kept, while parsed merchant properties stay until
 * resetMerchantPropertiesCachedValue clears them. A failed load leaves that cache empty, so the
 * next call tries again.
 */
package com.calvotro.engine.providers;

import android.content.Context;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.core.SettingName;
import com.calvotro.sdk.v3.merchant.MerchantProperties;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.settings.CloverSettings;

import java.util.HashMap;
import java.util.Map;

public final class SettingsDefaults {

  /**
   * Built lazily on the first fallback and never rebuilt; its entries are Setting instances handed
   * straight to callers.
   */
  private static Map<String, Setting> settingsMap;
  private static MerchantProperties merchantProperties;

  public static void resetMerchantPropertiesCachedValue() {
    // Makes the next merchant-properties lookup read and parse the settings string again.
    merchantProperties = null;
  }

  /**
   * Builds a fresh map on every call, with one entry per SettingName constant, keyed by the
   * constant's name and carrying its default value and read-only flag.
   */
  public static Map<String, Setting> getDefaultValues() {
    Map<String, Setting> map = new HashMap<>();
    for (SettingName settingName : SettingName.values()) {
      Setting setting = new Setting();
      setting.setName(settingName.name());
      setting.setValue(settingName.getDefaultValue());
      setting.setReadOnly(settingName.isReadOnly());
      map.put(setting.getName(), setting);
    }
    return map;
  }

  /**
   * name must match a SettingName constant, or else IllegalArgumentException is thrown. For
   * example, with firstSync true and stored properties that hold autoPrint, AUTO_PRINT gets the
   * merchant value; with firstSync false it gets the default declared on SettingName.AUTO_PRINT.
   */
  public static Setting getFallbackDefaultValue(Context context, String name, boolean firstSync) throws IllegalArgumentException {
    Setting setting = null;
    // generate fallback defaults
    ALog.e(SettingsDefaults.class, "Error - fallback to defaults for %s", name);
    // prefer the value from the merchant properties when asked to
    if (firstSync) {
      setting = getDefaultValueFromMerchantProperties(context, name);
    }
    if (setting == null){
      // Reached when firstSync is false or when the merchant properties give no value for this
      // name.
      if (settingsMap == null) {
        settingsMap = SettingsDefaults.getDefaultValues();
      }
      // Returns the cached instance itself, not a copy.
      setting = settingsMap.get(name);
    }
    // verify defaults exist.
    if (null == setting) {
      throw new IllegalArgumentException("Unknown setting name: " + name);
    }
    return setting;
  }

  public static MerchantProperties getMerchantProperties(Context context) {
    // Reads the merchant_properties string through the settings provider and parses it with the
    // MerchantProperties string constructor.
    String propertiesString = CloverSettings.Merchant.getString(context.getContentResolver(), "merchant_properties");
    if (!TextUtils.isEmpty(propertiesString)) {
      try {
        return new MerchantProperties(propertiesString);
      } catch (Exception e) {
        // Any parse failure is logged and turned into a null return rather than thrown.
        ALog.w(SettingsDefaults.class, e, "create merchant, failed to get merchant properties from clover settings");
      }
    } else {
      ALog.i(SettingsDefaults.class, "create merchant, unable to obtain merchant properties from clover settings");
    }
    return null;
  }

  /**
   * Returns null when the properties cannot be loaded, when name is not one of the settings
   * handled below, or when the matching property is absent.
   */
  private static Setting getDefaultValueFromMerchantProperties(Context context, String name) {
    // A null result is not cached as a failure, so every call retries the load while the
    // properties are unavailable.
    if (merchantProperties==null) {
      merchantProperties = getMerchantProperties(context);
      if (merchantProperties==null) {
        return null;
      }
    }
    Setting setting = null;
    // Each branch requires both a matching name and a present property. Values are turned into
    // strings with String.valueOf, so a true autoPrint gives the value "true".
    if (SettingName.ALLOW_CLOCK_OUT_WITH_OPEN_ORDERS.name().equals(name) && merchantProperties.hasAllowClockOutWithOpenOrders()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getAllowClockOutWithOpenOrders()));
    } else if (SettingName.ALTERNATE_INVENTORY_NAMES.name().equals(name) && merchantProperties.hasAlternateInventoryNames()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getAlternateInventoryNames()));
    } else if (SettingName.AUTO_LOGOUT.name().equals(name) && merchantProperties.hasAutoLogout()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getAutoLogout()));
    } else if (SettingName.AUTO_PRINT.name().equals(name) && merchantProperties.hasAutoPrint()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getAutoPrint()));
    } else if (SettingName.BUSINESS_TYPE_CODE.name().equals(name) && merchantProperties.hasBusinessTypeCode()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getBusinessTypeCode()));
    } else if (SettingName.DELETE_ORDERS.name().equals(name) && merchantProperties.hasDeleteOrders()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getDeleteOrders()));
    } else if (SettingName.GROUP_LINE_ITEMS.name().equals(name) && merchantProperties.hasGroupLineItems()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getGroupLineItems()));
    } else if (SettingName.HARDWARE_PROFILE.name().equals(name) && merchantProperties.hasHardwareProfile()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getHardwareProfile()));
    } else if (SettingName.LOG_IN_CLOCK_IN_PROMPT.name().equals(name) && merchantProperties.hasLogInClockInPrompt()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getLogInClockInPrompt()));
    } else if (SettingName.MAX_CASH_BACK.name().equals(name) && merchantProperties.hasMaxCashBack()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getMaxCashBack()));
    } else if (SettingName.NOTES_ON_ORDERS.name().equals(name) && merchantProperties.hasNotesOnOrders()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getNotesOnOrders()));
    } else if (SettingName.ON_PAPER_TIP_SIGNATURES.name().equals(name) && merchantProperties.hasOnPaperTipSignatures()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getOnPaperTipSignatures()));
    } else if (SettingName.ORDER_TITLE.name().equals(name) && merchantProperties.hasOrderTitle()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getOrderTitle()));
    } else if (SettingName.ORDER_TITLE_MAX.name().equals(name) && merchantProperties.hasOrderTitleMax()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getOrderTitleMax()));
    } else if (SettingName.RECEIPT_PROPERTIES.name().equals(name) && merchantProperties.hasReceiptProperties()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getReceiptProperties()));
    } else if (SettingName.REMOVE_TAX_ENABLED.name().equals(name) && merchantProperties.hasRemoveTaxEnabled()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getRemoveTaxEnabled()));
    } else if (SettingName.RESET_ON_REPORTING_TIME.name().equals(name) && merchantProperties.hasResetOnReportingTime()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getResetOnReportingTime()));
    } else if (SettingName.SHIPPING_ADDRESS.name().equals(name) && merchantProperties.hasShippingAddress()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getShippingAddress()));
    } else if (SettingName.SIGNATURE_THRESHOLD.name().equals(name) && merchantProperties.hasSignatureThreshold()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getSignatureThreshold()));
    } else if (SettingName.STAY_IN_CATEGORY.name().equals(name) && merchantProperties.hasStayInCategory()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getStayInCategory()));
    } else if (SettingName.SUMMARY_HOUR.name().equals(name) && merchantProperties.hasSummaryHour()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getSummaryHour()));
    } else if (SettingName.TIP_RATE_DEFAULT.name().equals(name) && merchantProperties.hasTipRateDefault()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getTipRateDefault()));
    } else if (SettingName.TIPS_ENABLED.name().equals(name) && merchantProperties.hasTipsEnabled()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getTipsEnabled()));
    } else if (SettingName.TRACK_STOCK.name().equals(name) && merchantProperties.hasTrackStock()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getTrackStock()));
    } else if (SettingName.UPDATE_STOCK.name().equals(name) && merchantProperties.hasUpdateStock()) {
      setting = new Setting().setValue(String.valueOf(merchantProperties.getUpdateStock()));
    }
    // The branches set only the value, so the name is added here. readOnly is left unset, unlike
    // the entries built by getDefaultValues.
    if (setting != null) {
      setting.setName(name);
    }
    return setting;
  }
}
