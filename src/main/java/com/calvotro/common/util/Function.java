package com.calvotro.common.util;

/**
 * A function from T to R.
 */
public interface Function<T, R> {
  R apply(T input);
}
