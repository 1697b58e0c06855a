/*
 * Builds CloverInfo objects for Dagger. The factory holds six String providers. On each get call
 * it makes a new CloverInfo and hands it those providers through the static inject methods of
 * CloverInfo_MembersInjector. The object keeps the providers themselves, not their current values,
 * so a string is read only when the object later asks its provider. No instance is cached, so
 * every get call yields a separate object.
 */
package com.calvotro.core.model;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CloverInfo_Factory implements Factory<CloverInfo> {
  private final Provider<String> deviceIdProvider;

  private final Provider<String> merchantIdProvider;

  private final Provider<String> deviceSerialProvider;

  private final Provider<String> authTokenProvider;

  private final Provider<String> userAgentProvider;

  private final Provider<String> urlProvider;

  public CloverInfo_Factory(Provider<String> deviceIdProvider,
      Provider<String> merchantIdProvider, Provider<String> deviceSerialProvider,
      Provider<String> authTokenProvider, Provider<String> userAgentProvider,
      Provider<String> urlProvider) {
    this.deviceIdProvider = deviceIdProvider;
    this.merchantIdProvider = merchantIdProvider;
    this.deviceSerialProvider = deviceSerialProvider;
    this.authTokenProvider = authTokenProvider;
    this.userAgentProvider = userAgentProvider;
    this.urlProvider = urlProvider;
  }

  @Override
  public CloverInfo get() {
    // Hands off to the static path, so each call builds and injects a fresh instance rather than
    // reusing one.
    return provideInstance(deviceIdProvider, merchantIdProvider, deviceSerialProvider, authTokenProvider, userAgentProvider, urlProvider);
  }

  public static CloverInfo provideInstance(Provider<String> deviceIdProvider,
      Provider<String> merchantIdProvider, Provider<String> deviceSerialProvider,
      Provider<String> authTokenProvider, Provider<String> userAgentProvider,
      Provider<String> urlProvider) {
    CloverInfo instance = new CloverInfo();
    // The six setters run in a fixed order, but each one only assigns its own field, so reordering
    // them would not change the result.
    CloverInfo_MembersInjector.injectDeviceIdProvider(instance, deviceIdProvider);
    CloverInfo_MembersInjector.injectMerchantIdProvider(instance, merchantIdProvider);
    CloverInfo_MembersInjector.injectDeviceSerialProvider(instance, deviceSerialProvider);
    CloverInfo_MembersInjector.injectAuthTokenProvider(instance, authTokenProvider);
    CloverInfo_MembersInjector.injectUserAgentProvider(instance, userAgentProvider);
    CloverInfo_MembersInjector.injectUrlProvider(instance, urlProvider);
    return instance;
  }

  public static CloverInfo_Factory create(Provider<String> deviceIdProvider,
      Provider<String> merchantIdProvider, Provider<String> deviceSerialProvider,
      Provider<String> authTokenProvider, Provider<String> userAgentProvider,
      Provider<String> urlProvider) {
    return new CloverInfo_Factory(deviceIdProvider, merchantIdProvider, deviceSerialProvider, authTokenProvider, userAgentProvider, urlProvider);
  }

  /**
   * Returns a CloverInfo with none of the six providers assigned here, unlike get and
   * provideInstance, which inject all of them.
   */
  public static CloverInfo newCloverInfo() {
    return new CloverInfo();
  }
}
