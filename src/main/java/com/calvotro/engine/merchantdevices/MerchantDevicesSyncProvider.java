package com.calvotro.engine.merchantdevices;

import com.calvotro.engine.simplesync.SimpleSyncProvider;

/**
 * The merchant's devices MerchantDevicesSyncAdapter stores, which common2 MerchantDevices reads.
 */
public class MerchantDevicesSyncProvider extends SimpleSyncProvider {

  public static final String AUTHORITY = "com.calvotro.merchant.devices";

  @Override
  protected String getAuthority() {
    return AUTHORITY;
  }
}
