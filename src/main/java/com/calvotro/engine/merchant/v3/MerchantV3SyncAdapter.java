/*
 * Builds the request path for the generic simple-sync flow so that it fetches the configured
 * merchant's record. Both constructors only forward to the parent.
 */
package com.calvotro.engine.merchant.v3;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncAdapter;
import com.calvotro.settings.CloverSettings;

public class MerchantV3SyncAdapter extends SimpleSyncAdapter
{
  public MerchantV3SyncAdapter(Context context, boolean syncActive)
  {
    super(context, syncActive);
  }
  
  public MerchantV3SyncAdapter(Context context, boolean syncActive, boolean retry)
  {
    super(context, syncActive, retry);
  }
  
  protected String getUri() {
    // The merchant id is read from settings on each call, so the path follows whichever merchant
    // is set when a sync runs. The expand parameter lists properties, partnerApp, plan and
    // gateway.
    return "/v3/merchants/" + CloverSettings.Merchant.getString(getContext().getContentResolver(), "merchant_id") + "?expand=properties,partnerApp,plan,gateway";
  }
}
