/*
 * Application base that creates the shared CommonDependencies in onCreate and lazily creates and
 * caches a CloverRequester and the system-secure flag.
 */
package com.calvotro.common2;

import com.calvotro.common.LoggingApplication;
import com.calvotro.common.util.SystemProperties;
import com.calvotro.http.CloverRequester;

/**
 * CommonApplication provides access to a CloverRequester instance, since many apps need to make web service calls.
 */
public class CommonApplication extends LoggingApplication implements CommonApplicationApi {

  CommonDependencies mCommonDependencies;

  @Override public void onCreate() {
    super.onCreate();

    // Activities read this during their own onCreate, which comes after the application's
    // onCreate.
    mCommonDependencies = initCommonDependencies();
  }

  /**
   * A null value means ro.secure has not been read yet; only "1" counts as secure, and a missing
   * property defaults to "0", so it reads as false.
   */
  private Boolean systemSecure = null;
  @Override public boolean isSystemSecure() {
    if (systemSecure == null) {
      systemSecure = "1".equals(SystemProperties.get("ro.secure", "0"));
    }
    return systemSecure;
  }

  private CloverRequester cloverRequester = null;
  /**
   * Synchronized so that concurrent first calls share one requester.
   */
  @Override public synchronized CloverRequester getCloverRequester() {
    if (cloverRequester == null) {
      cloverRequester = CloverRequester.getInstance(this);
    }
    return cloverRequester;
  }

  /**
   * Subclasses override this to provide other account, connector or setup factories.
   */
  protected CommonDependencies initCommonDependencies() {
    return new CommonDependencies();
  }

  @Override
  public CommonDependencies getCommonDependencies() {
    return mCommonDependencies;
  }
}
