/*
 * Supplies the base sync adapter with the server path for the active merchant's entitlements, and
 * both constructors only forward their flags to it.
 */
package com.calvotro.engine.entitlements;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncAdapter;
import com.calvotro.settings.CloverSettings;

public class EntitlementsSyncAdapter extends SimpleSyncAdapter {
  public EntitlementsSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  public EntitlementsSyncAdapter(Context context, boolean autoInitialize, boolean parallelSyncs) {
    super(context, autoInitialize, parallelSyncs);
  }

  @Override
  protected String getUri() {
    // The merchant id is read from merchant settings on every call rather than cached.
    return "/v3/merchants/" + CloverSettings.Merchant.getString(getContext().getContentResolver(), "merchant_id") + "/entitlements";
  }

}
