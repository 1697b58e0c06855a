/*
 * Sync adapter that reuses the simple-sync flow and only supplies the MCC endpoint path, with a
 * limit query parameter of 1000.
 */
package com.calvotro.engine.mcc;

import android.content.Context;

import com.calvotro.engine.simplesync.SimpleSyncAdapter;

public class MccAdapter extends SimpleSyncAdapter {
  public MccAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  @Override
  protected String getUri() {
    return "/v3/internal/mcc?limit=1000";
  }
}
