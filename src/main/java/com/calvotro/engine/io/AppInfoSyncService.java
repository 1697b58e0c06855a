/*
 * Hosts the app info sync: onCreate builds one process-wide AppsSyncAdapter under a static lock,
 * and onBind hands the framework that adapter's binder.
 */
package com.calvotro.engine.io;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AppInfoSyncService extends Service {
  private static final Object sSyncAdapterLock = new Object();
  private static AppsSyncAdapter sSyncAdapter = null;

  @Override
  public void onCreate() {
    synchronized (sSyncAdapterLock) {
      if (sSyncAdapter == null) {
        sSyncAdapter = new AppsSyncAdapter(getApplicationContext(), true);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return sSyncAdapter.getSyncAdapterBinder();
  }
}
