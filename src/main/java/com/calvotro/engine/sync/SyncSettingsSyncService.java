/*
 * Supplies the base service with a SyncSettingsSyncAdapter built on the application context, with
 * auto-initialize on.
 */
package com.calvotro.engine.sync;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncService;

public class SyncSettingsSyncService extends SimpleSyncService<SyncSettingsSyncAdapter> {
  @Override
  protected SyncSettingsSyncAdapter newSyncAdapter(Context context) {
    return new SyncSettingsSyncAdapter(context.getApplicationContext(), true);
  }
}
