/*
 * Two retry delay policies sharing one Random for jitter; next turns the given delay, or -1 for a
 * first attempt, into the next delay.
 */
package com.calvotro.engine.push;

import java.util.Random;

public abstract class BackoffParams {
  static final BackoffParams BACKOFF_PARAMS_DEFAULT = new BackoffParamsDefault();
  static final BackoffParams BACKOFF_PARAMS_503 = new BackoffParams503();

  protected static final Random R = new Random();

  abstract long next(long delay);
}
