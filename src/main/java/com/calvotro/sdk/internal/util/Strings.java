/*
 * Null-tolerant helpers: an emptiness test treating null as empty, and null-to-empty conversion.
 */
package com.calvotro.sdk.internal.util;

public final class Strings {

  private Strings() {
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }
}
