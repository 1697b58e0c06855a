/*
 * Reports the throwable given to the constructor: its class name, its message and its full stack
 * trace with causes, as Log.getStackTraceString formats it.
 */
package com.calvotro.common2.crash.collector;

import android.content.Context;
import android.util.Log;

import com.calvotro.common2.crash.DataMap;

import java.util.Map;

/**
 * The exception being reported: its class, message and stack trace (with causes).
 */
public class ExceptionCollector extends Collector {
  /**
   * Set once, so every call to collect on one instance reports the same exception.
   */
  private final Throwable throwable;

  public ExceptionCollector(Throwable throwable) {
    this.throwable = throwable;
  }

  @Override
  public Map<String, String> collect(Context context) {
    Map<String, String> data = new DataMap();
    data.put("EXCEPTION", throwable.getClass().getName());
    // A null message is stored as the text "null".
    data.put("MESSAGE", String.valueOf(throwable.getMessage()));
    data.put("STACK_TRACE", Log.getStackTraceString(throwable));
    return data;
  }
}
