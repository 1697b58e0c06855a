/*
 * Writes one Settings object as merchant settings in the background, through a SettingsConnector
 * built from the task's context, and returns nothing.
 */
package com.calvotro.common2.settings;

import android.content.Context;

import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.sdk.v3.merchant.SettingsConnector;

public class SetMerchantSettingsTask extends ConnectorSafeAsyncTask<Settings, Void, Void> {
  public SetMerchantSettingsTask(Context context) {
    super(context);
  }

  @Override
  protected Void doInBackground(Settings... settings) {
    Context ctx = getContext();
    if(ctx == null) {
      return null;
    }
    // Only the first argument is written, so callers must pass at least one; any extra arguments
    // are ignored.
    Settings set = settings[0];
    SettingsConnector c = new SettingsConnector(ctx);
    c.setMerchantSettings(set);
    return null;
  }
}
