/*
 * Sync service that supplies the broadcast-messages adapter, created with auto-initialize on, to
 * the shared simple-sync service.
 */
package com.calvotro.engine.resellers;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncService;

public class BroadcastMessagesSyncService extends
    SimpleSyncService<BroadcastMessagesSyncAdapter> {

  @Override
  protected BroadcastMessagesSyncAdapter newSyncAdapter(final Context context) {
    return new BroadcastMessagesSyncAdapter(context, true);
  }

}
