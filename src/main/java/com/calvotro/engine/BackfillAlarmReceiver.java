/*
 * On each broadcast it receives, reads the device backfill setting. If that setting parses to a
 * positive integer, it requests a sync of the orders authority for the device account, with an
 * extra that marks the sync as a backfill. Any other value skips the sync.
 */
package com.calvotro.engine;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.core.SettingName;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;

public class BackfillAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SettingsConnector settingsConnector = new SettingsConnector(context);
    Setting orderSetting = settingsConnector.getSetting(SettingName.DEVICE_ENABLE_BACKFILL.name());
    // Stays false unless parsing succeeds, so a missing setting, an empty value or bad text all
    // skip the sync.
    boolean performOrderSync = false;
    if (orderSetting != null) {
      String value = orderSetting.getValue();
      if (!TextUtils.isEmpty(value)) {
        try {
          final int anInt = Integer.valueOf(value);
          // Only values above zero turn sync on; e.g. "1" syncs, "0" or "-2" do not, and "abc" is
          // logged and skipped.
          performOrderSync = anInt > 0;
        } catch (NumberFormatException e) {
          ALog.e(this, "Setting name: %s could not be parsed as an integer (%s)", SettingName.DEVICE_ENABLE_BACKFILL, e);
        }
      }
    }
    if (performOrderSync) {
      // Call orders as backfill
      Bundle orderSync = new Bundle();
      orderSync.putBoolean("isBackfill", true);
      ContentResolver.requestSync(CloverAccount.getAccount(context), "com.calvotro.orders", orderSync);
    }
  }
}
