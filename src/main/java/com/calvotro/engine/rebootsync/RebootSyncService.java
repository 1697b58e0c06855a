/*
 * Reconciles the device reboot time between a merchant setting and the system property
 * persist.sys.reboot_time, on the IntentService worker thread. It remembers the property value
 * from the previous run in private shared preferences. If that value exists and the property has
 * changed since, the local value is pushed to the setting. Otherwise the setting's value is
 * applied locally through Csf. Every run ends by storing the current property value so the next
 * run can detect local changes.
 */
package com.calvotro.engine.rebootsync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.SystemProperties;
import com.calvotro.common2.csf.Csf;
import com.calvotro.core.SettingName;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;

public class RebootSyncService extends IntentService {

  private static final String PREF_LAST_LOCAL_REBOOT_TIME = "last_local_reboot_time";

  private SharedPreferences prefs;

  public RebootSyncService() {
    super(RebootSyncService.class.getName());
  }

  @Override public void onCreate() {
    super.onCreate();

    // The preferences file is named after this class.
    prefs = getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
  }

  @Override protected void onHandleIntent(Intent intent) {

    SettingsConnector sc = new SettingsConnector(this);
    Setting rebootTimeSetting = sc.getSetting(SettingName.DEVICE_REBOOT_TIME.name());
    // A missing setting counts as empty, so only the final bookkeeping runs.
    String rebootTimeSettingValue = rebootTimeSetting != null ? rebootTimeSetting.getValue() : "";

    if (TextUtils.isEmpty(rebootTimeSettingValue)) {

      ALog.i(this, "Device reboot time setting is empty, no action");

    } else {

      ALog.i(this, "Device reboot time setting: %s", rebootTimeSettingValue);

      String lastLocalRebootTime = getLastLocal();
      ALog.i(this, "Last local reboot time: %s", lastLocalRebootTime);

      String currentLocalRebootTime = SystemProperties.get("persist.sys.reboot_time", "");
      ALog.i(this, "Current local reboot time: %s", currentLocalRebootTime);

      // For example, with stored "A" and current "B", the setting becomes "B". With nothing stored
      // yet, as on the first run, the setting's value wins.
      if (!TextUtils.isEmpty(lastLocalRebootTime) && !lastLocalRebootTime.equals(currentLocalRebootTime)) {

        ALog.i(this, "Setting device reboot time setting to: %s", currentLocalRebootTime);

        rebootTimeSetting.setValue(currentLocalRebootTime);
        sc.setSettings(rebootTimeSetting);

      } else {

        ALog.i(this, "Setting local reboot time to: %s", rebootTimeSettingValue);

        Csf.instance(this).setRebootTime(rebootTimeSettingValue);
      }
    }

    // Read again rather than reusing the earlier value, so the stored value reflects the property
    // after either branch.
    String currentLocalRebootTime = SystemProperties.get("persist.sys.reboot_time", "");
    ALog.i(this, "Setting last local reboot time to: %s", currentLocalRebootTime);
    setLastLocal(currentLocalRebootTime);

  }

  private String getLastLocal() {
    return prefs.getString(PREF_LAST_LOCAL_REBOOT_TIME, "");
  }

  private void setLastLocal(String src) {
    prefs.edit().putString(PREF_LAST_LOCAL_REBOOT_TIME, src).apply();
  }
}
