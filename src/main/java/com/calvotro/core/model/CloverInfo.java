package com.calvotro.core.model;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The device identity the request headers carry. Each getter asks its provider again, so values
 * that change (the auth token after activation) are current; a value that is not set is null.
 */
public class CloverInfo {
  @Inject Provider<String> deviceIdProvider;
  @Inject Provider<String> merchantIdProvider;
  @Inject Provider<String> deviceSerialProvider;
  @Inject Provider<String> authTokenProvider;
  @Inject Provider<String> userAgentProvider;
  @Inject Provider<String> urlProvider;

  @Inject
  public CloverInfo() {
  }

  public String getDeviceId() {
    return deviceIdProvider.get();
  }

  public String getMerchantId() {
    return merchantIdProvider.get();
  }

  public String getDeviceSerial() {
    return deviceSerialProvider.get();
  }

  public String getAuthToken() {
    return authTokenProvider.get();
  }

  public String getUserAgent() {
    return userAgentProvider.get();
  }

  public String getUrl() {
    return urlProvider.get();
  }
}
