package com.calvotro.engine.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the engine's generic SyncAdapter, which syncs whichever authority the sync manager names.
 * Providers declare their sync service by extending this one.
 */
public class SyncService extends Service {
  private static SyncAdapter sSyncAdapter = null;
  private static final Object sSyncAdapterLock = new Object();

  @Override
  public void onCreate() {
    synchronized (sSyncAdapterLock) {
      if (sSyncAdapter == null) {
        sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return sSyncAdapter.getSyncAdapterBinder();
  }
}
