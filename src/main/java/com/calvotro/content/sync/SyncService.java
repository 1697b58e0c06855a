/*
 * Gives the sync framework one SyncAdapter shared by all instances of this service. It is created
 * once under a lock and handed out through its binder.
 */
package com.calvotro.content.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

  private static SyncAdapter sSyncAdapter;

  private static final Object LOCK = new Object();

  @Override
  public void onCreate() {
    synchronized(LOCK) {
      if (sSyncAdapter == null) {
        sSyncAdapter = initAdapter();
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return sSyncAdapter.getSyncAdapterBinder();
  }

  /**
   * Subclasses override this to supply their own adapter.
   */
  protected SyncAdapter initAdapter() {
    return new SyncAdapter(getApplicationContext(), true);
  }
}
