/*
 * An exception that holds an expected and an actual status code; PushRunner checks actual for 503
 * when it picks its backoff.
 */
package com.calvotro.engine.push;

import java.util.Locale;

public class PushStatusException extends PushException {
  public final int expected;
  public final int actual;
  public PushStatusException(int expected, int actual) {
    super(String.format(Locale.US, "Expected status code: %d, got status code: %d", expected, actual));
    this.expected = expected;
    this.actual = actual;
  }
}
