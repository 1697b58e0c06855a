/*
 * Creates an empty, mutable ArrayList whose element type is inferred from the call site.
 */
package com.calvotro.core.internal;

import java.util.ArrayList;

public final class Lists {
  private Lists() {
  }

  public static <E> ArrayList<E> newArrayList() {
    return new ArrayList<>();
  }
}
