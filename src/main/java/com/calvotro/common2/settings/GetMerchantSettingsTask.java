/*
 * Fetches merchant settings for the given setting names in the background, through a
 * SettingsConnector built from the task's context, and returns them as a Settings result.
 */
package com.calvotro.common2.settings;

import android.content.Context;

import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.core.SettingName;
import com.calvotro.sdk.v3.merchant.SettingsConnector;

public class GetMerchantSettingsTask extends ConnectorSafeAsyncTask<SettingName, Void, Settings> {
  public GetMerchantSettingsTask(Context context) {
    super(context);
  }

  @Override
  protected Settings doInBackground(SettingName... settingNames) {
    Context ctx = getContext();
    // With no context no connector can be built, so the task returns null.
    if(ctx == null) {
      return null;
    }
    SettingsConnector c = new SettingsConnector(ctx);
    return c.getMerchantSettings(settingNames);
  }
}
