/*
 * Holds a background call's outcome: a value, or a throwable that callers check first to tell
 * failure from success.
 */
package com.calvotro.common.http;

public class Result<T> {
  public T result;
  public Throwable exception;

  public Result(T result) {
    this.result = result;
    this.exception = null;
  }

  public Result(T result, Throwable e) {
    this.result = result;
    this.exception = e;
  }
}
