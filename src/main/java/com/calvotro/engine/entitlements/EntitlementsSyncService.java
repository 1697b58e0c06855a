/*
 * Builds the entitlements sync adapter for the base sync service.
 */
package com.calvotro.engine.entitlements;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncService;

public class EntitlementsSyncService extends SimpleSyncService<EntitlementsSyncAdapter> {

  @Override
  protected EntitlementsSyncAdapter newSyncAdapter(Context context) {
    // Passes the application context, not the service's own, and turns auto-initialize on.
    return new EntitlementsSyncAdapter(context.getApplicationContext(), true);
  }

}
