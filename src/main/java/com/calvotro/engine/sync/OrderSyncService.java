/*
 * Keeps one process-wide OrderSyncAdapter, created lazily under a lock in onCreate, and gives its
 * binder to the sync framework on bind.
 */
package com.calvotro.engine.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OrderSyncService extends Service {
  private static final Object sSyncAdapterLock = new Object();
  private static OrderSyncAdapter sSyncAdapter = null;

  @Override
  public void onCreate() {
    synchronized (sSyncAdapterLock) {
      if (sSyncAdapter == null) {
        sSyncAdapter = new OrderSyncAdapter(getApplicationContext(), true);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return sSyncAdapter.getSyncAdapterBinder();
  }
}
