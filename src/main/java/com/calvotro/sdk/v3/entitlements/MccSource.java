package com.calvotro.sdk.v3.entitlements;

/**
 * Where a merchant category code came from: the gateway or the user.
 */
public enum MccSource {
  GATEWAY,
  USER
}
