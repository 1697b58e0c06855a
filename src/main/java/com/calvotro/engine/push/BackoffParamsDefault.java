/*
 * Base is 10 seconds when delay is -1, else twice the delay capped at 360 seconds, returned with
 * ±50% jitter: 5000 to 15000 ms at first, up to 540000 ms at the cap.
 */
package com.calvotro.engine.push;

public class BackoffParamsDefault extends BackoffParams {
  private static final long BACKOFF_INITIAL = 10 * 1000;
  private static final long BACKOFF_MAX     = 360 * 1000;
  private static final double BACKOFF_VARIANCE = 0.5;

  @Override
  public long next(long delay) {
    final long base = (delay == -1 ? BACKOFF_INITIAL : Math.min(BACKOFF_MAX, delay * 2));
    return base +
        (long) (base * (R.nextDouble() - 0.5) * 2.0 * BACKOFF_VARIANCE);
  }
}
