/*
 * Android sync service that hosts an MccAdapter, which is built on the application context with
 * auto-initialize on.
 */
package com.calvotro.engine.mcc;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncService;

public class MccSyncService extends SimpleSyncService<MccAdapter> {
  @Override
  protected MccAdapter newSyncAdapter(Context context) {
    return new MccAdapter(context.getApplicationContext(), true);
  }
}
