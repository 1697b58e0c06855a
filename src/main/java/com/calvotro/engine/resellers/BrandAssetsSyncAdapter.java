/*
 * Sync adapter that points the shared simple-sync machinery at the brand assets of the merchant
 * stored in settings. Only the request path differs from the base class.
 */
package com.calvotro.engine.resellers;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncAdapter;
import com.calvotro.settings.CloverSettings;

public class BrandAssetsSyncAdapter extends SimpleSyncAdapter {

  public BrandAssetsSyncAdapter(final Context context, final boolean autoInitialize) {
    super(context, autoInitialize);
  }

  public BrandAssetsSyncAdapter(final Context context, final boolean autoInitialize,
      boolean allowParallelSyncs) {
    super(context, autoInitialize, allowParallelSyncs);
  }

  @Override
  protected String getUri() {
    // The merchant id is read from merchant settings on every call rather than cached, so the path
    // follows whichever merchant is stored when the sync runs.
    return "/v3/merchants/"
        + CloverSettings.Merchant.getString(getContext().getContentResolver(), "merchant_id")
        + "/brand_assets";
  }
}
