package com.calvotro.engine.simplesync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts one simple-sync adapter: a subclass names its adapter, and the sync manager binds to the
 * adapter's binder.
 */
public abstract class SimpleSyncService<T extends SimpleSyncAdapter> extends Service {

  private T mSyncAdapter;

  protected abstract T newSyncAdapter(Context context);

  @Override
  public void onCreate() {
    super.onCreate();
    mSyncAdapter = newSyncAdapter(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mSyncAdapter.getSyncAdapterBinder();
  }
}
