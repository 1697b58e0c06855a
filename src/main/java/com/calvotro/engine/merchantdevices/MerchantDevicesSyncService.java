/*
 * Supplies the generic sync service with a MerchantDevicesSyncAdapter built on the application
 * context, with the sync-active flag set.
 */
package com.calvotro.engine.merchantdevices;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncService;

public class MerchantDevicesSyncService extends SimpleSyncService<MerchantDevicesSyncAdapter>
{
  protected MerchantDevicesSyncAdapter newSyncAdapter(Context context)
  {
    return new MerchantDevicesSyncAdapter(context.getApplicationContext(), true);
  }
}
