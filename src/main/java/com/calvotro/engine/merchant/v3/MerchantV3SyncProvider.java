package com.calvotro.engine.merchant.v3;

import com.calvotro.engine.simplesync.SimpleSyncProvider;

/**
 * The merchant as the v3 sync stores it (MerchantV3SyncAdapter), read through the base "get" call.
 */
public class MerchantV3SyncProvider extends SimpleSyncProvider {

  public static final String AUTHORITY = "com.calvotro.v3.merchant";

  @Override
  protected String getAuthority() {
    return AUTHORITY;
  }
}
