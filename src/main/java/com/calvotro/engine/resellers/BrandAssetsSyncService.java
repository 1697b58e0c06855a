/*
 * Sync service that hands the shared simple-sync service a brand-assets adapter created with
 * auto-initialize enabled.
 */
package com.calvotro.engine.resellers;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncService;

public class BrandAssetsSyncService extends SimpleSyncService<BrandAssetsSyncAdapter> {

  @Override
  protected BrandAssetsSyncAdapter newSyncAdapter(final Context context) {
    return new BrandAssetsSyncAdapter(context, true);
  }

}
