/*
 * Writes the Setting objects passed to execute through a settings connector on a background
 * thread; a null argument array throws, and a missing context skips the write and still returns
 * null.
 */
package com.calvotro.common2.settings;

import android.content.Context;

import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;

public class SetSettingsTask extends ConnectorSafeAsyncTask<Setting, Void, Void> {
 
  public SetSettingsTask(Context context) {
    super(context);
  }

  @Override
  protected Void doInBackground(Setting... params) {
    if (params == null) {
      throw new IllegalArgumentException("Please pass setting(s) as an argument to .execute() method!");
    }
    Context context = getContext();
    if (context == null) return null;
    SettingsConnector connector = new SettingsConnector(context);
    connector.setSettings(params);
    return null;
  }
}
