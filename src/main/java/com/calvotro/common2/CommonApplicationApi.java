package com.calvotro.common2;

import com.calvotro.http.CloverRequester;

/**
 * This api provides access to an application's CloverRequester instance, its common dependencies
 * and flags for analytics and system security.
 */
public interface CommonApplicationApi {
  /**
   * Activities cast getApplication() to this interface, so the application must implement it.
   */
  CloverRequester getCloverRequester();
  CommonDependencies getCommonDependencies();
  boolean isSystemSecure();
  boolean isAnalytics();
}
