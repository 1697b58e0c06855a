package com.calvotro.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class is used to compute the successive retry intervals
 * given success/failure calculation mode.
 */
public class BackoffInterval {
  
  public enum ServerResult {
    SUCCESS, FAILURE, SERVICE_UNAVAILABLE
  }
  
  /**
   * The interval is persisted under "interval", so a failure streak survives restarts and is
   * shared by every instance with the same name.
   */
  private final SharedPreferences prefs;
  // Constant login interval used when login succeeds
  private static final long LOGIN_SUCCESS_INTERVAL = 240000;  // millis, 4 minutes
  
  private static final long INITIAL_INTERVAL = 2000;  // millis, 2 seconds
  private static final long MAX_INTERVAL = LOGIN_SUCCESS_INTERVAL * 2;  // 8 minutes
  // Initial interval for service unavailable is larger than for failures
  private static final long INITIAL_SVC_UNAVAIL_INTERVAL = 60000;
  
  public BackoffInterval(Context context, String name) {
    this.prefs = context.getSharedPreferences(name, 0);
  }
  
  private long get() {
    return prefs.getLong("interval", 0);
  }
  
  private void set(long value) {
    prefs.edit().putLong("interval", value).apply();
  }
  
  /**
   * Get the next backoff interval based on request success
   * @param success
   * @return the next interval
   */
  public long getNext(boolean success) {
    return getNext(success ? ServerResult.SUCCESS : ServerResult.FAILURE);
  }
  
  /**
   * Get the next backoff interval given the ServerResult.  Returns LOGIN_SUCCESS_INTERVAL 
   * if successful.  If unsuccessful, doubles the time until MAX_INTERVAL is reached.
   * @param mode
   * @return the next interval
   */
  public long getNext(ServerResult mode) {
    if (mode == null) {
      throw new IllegalArgumentException("null backoff mode");
    }
    if (mode == ServerResult.SUCCESS) {
      set(0);
      return LOGIN_SUCCESS_INTERVAL;
    }
    // Response failed, calculate new interval
    long interval = get();
    // Zero means no current failure streak. Failures go 2s, 4s, ... 256s, then 480s capped.
    // Service unavailable goes 60s, 120s, 240s, 480s. The mode only matters for the first failure.
    if (interval == 0) {
      interval = (mode == ServerResult.SERVICE_UNAVAILABLE) ? INITIAL_SVC_UNAVAIL_INTERVAL : INITIAL_INTERVAL;
    } else {
      interval = Math.min(MAX_INTERVAL, 2*interval);
    }
    set(interval);
    return interval;
  }
}
