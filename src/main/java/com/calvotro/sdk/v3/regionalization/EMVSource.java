package com.calvotro.sdk.v3.regionalization;

/**
 * The EMV interface an application id applies to.
 */
public enum EMVSource {
  CONTACT,
  CONTACTLESS
}
