/*
 * Supplies the generic sync service with a MerchantV3SyncAdapter built on the application context,
 * with the sync-active flag set.
 */
package com.calvotro.engine.merchant.v3;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncService;

public class MerchantV3SyncService extends SimpleSyncService<MerchantV3SyncAdapter>
{
  protected MerchantV3SyncAdapter newSyncAdapter(Context context) {
    return new MerchantV3SyncAdapter(context.getApplicationContext(), true);
  }
}
