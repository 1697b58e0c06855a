/*
 * Loads named settings on a background thread through a settings connector and wraps the result in
 * a Settings map. The Level given to the constructor decides whether device, merchant or any-level
 * settings are queried, and the names come from the arguments to execute.
 */
package com.calvotro.common2.settings;

import android.app.Fragment;
import android.content.Context;

import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.ConnectorSafeContext;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;

import java.util.List;

public class GetSettingsTask extends ConnectorSafeAsyncTask<String, Void, Settings> {
  public enum Level {
    ANY, // The most specific Setting found will be returned
    MERCHANT_SETTINGS_ONLY, // Use this to prevent device-specific Settings from overriding global ones
    DEVICE_SETTINGS_ONLY
  }

  /**
   * If Level is Level.ANY, the returned settings will contain the most specific of any settings
   */
  private Level level;

  public GetSettingsTask(Context context, Level level) {
    super(context);
    this.level = level;
  }

  public GetSettingsTask(Fragment fragment, Level level) {
    super(fragment);
    this.level = level;
  }

  public GetSettingsTask(ConnectorSafeContext<?> connectorSafeContext, Level level) {
    super(connectorSafeContext);
    this.level = level;
  }

  @Override
  protected Settings doInBackground(String... params) {
    // execute() with no arguments still passes an empty array, so this check only catches an
    // explicit null array.
    if (params == null) {
      throw new IllegalArgumentException("Please pass setting name(s) as an argument to .execute() method!");
    }
    Context context = getContext();
    // A null result here means the context is gone, not that no settings matched.
    if (context == null) return null;
    SettingsConnector connector = new SettingsConnector(context);
    List<Setting> allSettings;
    if (this.level == Level.DEVICE_SETTINGS_ONLY) {
      allSettings = connector.getDeviceSettings(params);
    } else if (this.level == Level.MERCHANT_SETTINGS_ONLY) {
      allSettings = connector.getMerchantSettings(params);
    } else {
      allSettings = connector.getSettings(params);
    }
    return Settings.fromSettingList(allSettings);
  }
  
}
