/*
 * Hands Dagger the TrustManagerFactory that NetworkModule.provideTrustManagerFactory makes from a
 * key store. get() reads the key store from its provider, passes it to the module, and turns a
 * null result into a NullPointerException.
 */
package com.calvotro.core.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.security.KeyStore;

import javax.inject.Provider;
import javax.net.ssl.TrustManagerFactory;

/**
 * Supplies a TrustManagerFactory for the trust store from trustStoreProvider; every get() resolves
 * the trust store again.
 */
public final class NetworkModule_ProvideTrustManagerFactoryFactory implements Factory<TrustManagerFactory> {
  private final NetworkModule module;

  /**
   * Source of the trust store. It is read once per get(), immediately before the module call.
   */
  private final Provider<KeyStore> trustStoreProvider;

  public NetworkModule_ProvideTrustManagerFactoryFactory(NetworkModule module,
      Provider<KeyStore> trustStoreProvider) {
    this.module = module;
    this.trustStoreProvider = trustStoreProvider;
  }

  @Override
  public TrustManagerFactory get() {
    return provideInstance(module, trustStoreProvider);
  }

  public static TrustManagerFactory provideInstance(NetworkModule module,
      Provider<KeyStore> trustStoreProvider) {
    return proxyProvideTrustManagerFactory(module, trustStoreProvider.get());
  }

  public static NetworkModule_ProvideTrustManagerFactoryFactory create(NetworkModule module,
      Provider<KeyStore> trustStoreProvider) {
    return new NetworkModule_ProvideTrustManagerFactoryFactory(module, trustStoreProvider);
  }

  public static TrustManagerFactory proxyProvideTrustManagerFactory(NetworkModule instance,
      KeyStore trustStore) {
    // Any exception the module throws while setting up the factory passes through unchanged. Only
    // a null return is turned into a NullPointerException here.
    return Preconditions.checkNotNull(instance.provideTrustManagerFactory(trustStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
