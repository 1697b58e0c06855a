package com.calvotro.sdk.v3.entitlements;

/**
 * Whether the entitlement's MID is the default: yes and ask, yes and use, or no.
 */
public enum DefaultMid {
  YES_ASK,
  YES_USE,
  NO
}
