package com.calvotro.core.internal;

public final class Objects {
  private Objects() {
  }

  /** Null-safe equality: two nulls are equal. */
  public static boolean equal(Object a, Object b) {
    return a == b || (a != null && a.equals(b));
  }
}
