package com.calvotro.engine.sync;

import com.calvotro.engine.simplesync.SimpleSyncProvider;

/**
 * The per-authority sync settings SyncSettingsSyncAdapter stores, which SyncSettingsClient reads.
 */
public class SyncSettingsSyncProvider extends SimpleSyncProvider {

  public static final String AUTHORITY = "com.calvotro.sync_settings";

  @Override
  protected String getAuthority() {
    return AUTHORITY;
  }
}
