/*
 * Builds Setting objects carrying a name, a value turned into text and the merchant reference,
 * plus the device reference when isMerchantSetting is false. The merchant and device ids are read
 * from the content resolver on first use and cached in static fields for the rest of the process.
 */
package com.calvotro.common2.settings;

import android.content.Context;

import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingCategoryType;
import com.calvotro.settings.CloverSettings;

public class SettingFactory {

  private static String MERCHANT_ID;
  private static String DEVICE_ID;    
  public static Setting createSetting(Context ctx, String key, boolean value, boolean isMerchantSetting) {
    return createEmptySetting(ctx, isMerchantSetting)
        .setName(key)
        .setValue(String.valueOf(value));
  }

  public static Setting createSetting(Context ctx, String key, int value, boolean isMerchantSetting) {
    return createEmptySetting(ctx, isMerchantSetting)
        .setName(key)
        .setValue(String.valueOf(value));
  }
  
  public static Setting createSetting(Context ctx, String key, String value, boolean isMerchantSetting) {
    return createEmptySetting(ctx, isMerchantSetting)
        .setName(key)
        .setValue(value);
  }

  private static Setting createEmptySetting(Context ctx, boolean isMerchantSetting) {
    // The cache only sticks when the lookup returns non-null; a null result is looked up again on
    // the next call.
    if (MERCHANT_ID == null) {
      MERCHANT_ID = CloverSettings.Merchant.getString(ctx.getContentResolver(),
          "merchant_id");
    }

    Setting s = new Setting()
        .setMerchantRef(new Reference().setId(MERCHANT_ID));
    s.setCategory(SettingCategoryType.SETTING);

    // Device-level settings get a device reference, which Settings.isDeviceSpecificSetting checks
    // for along with the merchant id.
    if (!isMerchantSetting) {
      if (DEVICE_ID == null) {
        DEVICE_ID = CloverSettings.Merchant.getString(ctx.getContentResolver(),
            "device_id");
      }
      s.setDevice(new Reference().setId(DEVICE_ID));
    }
    return s;
  }
  
}
