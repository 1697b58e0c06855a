package com.calvotro.engine.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmpSyncService extends Service {
  private static EmployeeSyncAdapter sSyncAdapter = null;
  private static final Object sSyncAdapterLock = new Object();

  @Override
  public void onCreate() {
    /*
     * Create the sync adapter as a singleton.
     */
    synchronized (sSyncAdapterLock) {
      // One adapter is shared by every instance of the service. The lock keeps concurrent onCreate
      // calls from building two.
      if (sSyncAdapter == null) {
        sSyncAdapter = new EmployeeSyncAdapter(getApplicationContext(), true);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    /*
     * Get the object that allows external processes to call onPerformSync(). The object is created
     * in the base class code when the SyncAdapter constructors call super()
     */
    return sSyncAdapter.getSyncAdapterBinder();
  }
}
