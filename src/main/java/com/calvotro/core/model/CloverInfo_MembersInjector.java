/*
 * Writes six String providers into the matching fields of an existing CloverInfo. An instance
 * built with create keeps the providers and applies all of them in injectMembers. The static
 * inject methods do the same one field at a time, and CloverInfo_Factory also calls them when it
 * constructs a new object. Each setter stores the Provider itself, so CloverInfo fetches the
 * strings later, and a second injection overwrites the earlier providers.
 */
package com.calvotro.core.model;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CloverInfo_MembersInjector implements MembersInjector<CloverInfo> {
  private final Provider<String> deviceIdProvider;

  private final Provider<String> merchantIdProvider;

  private final Provider<String> deviceSerialProvider;

  private final Provider<String> authTokenProvider;

  private final Provider<String> userAgentProvider;

  private final Provider<String> urlProvider;

  public CloverInfo_MembersInjector(Provider<String> deviceIdProvider,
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

  public static MembersInjector<CloverInfo> create(Provider<String> deviceIdProvider,
      Provider<String> merchantIdProvider, Provider<String> deviceSerialProvider,
      Provider<String> authTokenProvider, Provider<String> userAgentProvider,
      Provider<String> urlProvider) {
    // The return type is the MembersInjector interface, so callers depend only on injectMembers
    // and not on the stored fields.
    return new CloverInfo_MembersInjector(deviceIdProvider, merchantIdProvider, deviceSerialProvider, authTokenProvider, userAgentProvider, urlProvider);
  }

  @Override
  public void injectMembers(CloverInfo instance) {
    // Every field is assigned on each call, even when the instance already holds providers, so
    // injecting the same object twice replaces all six with this injector's providers.
    injectDeviceIdProvider(instance, deviceIdProvider);
    injectMerchantIdProvider(instance, merchantIdProvider);
    injectDeviceSerialProvider(instance, deviceSerialProvider);
    injectAuthTokenProvider(instance, authTokenProvider);
    injectUserAgentProvider(instance, userAgentProvider);
    injectUrlProvider(instance, urlProvider);
  }

  public static void injectDeviceIdProvider(CloverInfo instance,
      Provider<String> deviceIdProvider) {
    // These setters assign CloverInfo fields directly, so those fields must stay visible to this
    // package; making them private would stop this class and the factory compiling.
    instance.deviceIdProvider = deviceIdProvider;
  }

  public static void injectMerchantIdProvider(CloverInfo instance,
      Provider<String> merchantIdProvider) {
    instance.merchantIdProvider = merchantIdProvider;
  }

  public static void injectDeviceSerialProvider(CloverInfo instance,
      Provider<String> deviceSerialProvider) {
    instance.deviceSerialProvider = deviceSerialProvider;
  }

  public static void injectAuthTokenProvider(CloverInfo instance,
      Provider<String> authTokenProvider) {
    instance.authTokenProvider = authTokenProvider;
  }

  public static void injectUserAgentProvider(CloverInfo instance,
      Provider<String> userAgentProvider) {
    instance.userAgentProvider = userAgentProvider;
  }

  public static void injectUrlProvider(CloverInfo instance, Provider<String> urlProvider) {
    // A null provider is stored as given, with no check here.
    instance.urlProvider = urlProvider;
  }
}
