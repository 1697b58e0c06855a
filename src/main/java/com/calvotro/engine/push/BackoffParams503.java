/*
 * Starts from a random base of 20 or 40 seconds, then doubles the given delay up to 360 seconds;
 * the result is 1.5 to 2.5 times the base, e.g. 60000 to 100000 ms for base 40000.
 */
package com.calvotro.engine.push;

public class BackoffParams503 extends BackoffParams {
  private static final long BACKOFF_INITIAL = 30 * 1000;
  private static final long BACKOFF_MAX     = 360 * 1000;

  @Override
  public long next(long delay) {
    final long base = (delay == -1
        ? (BACKOFF_INITIAL + 10000 * (R.nextBoolean() ? 1 : -1))
        : Math.min(BACKOFF_MAX, delay * 2));
    return base + (long) (base * (R.nextDouble() + 0.5));
  }
}
