/*
 * Dagger factory for the SSLSocketFactory, which NetworkModule.provideSSLSocketFactory builds from
 * a KeyManagerFactory and a TrustManagerFactory. Both come from providers that are resolved on
 * each get(), with no caching in this class. The KeyManagerFactory binding, as built by
 * NetworkModule_ProvideKeyManagerFactoryFactory, itself needs a KeyStore, so each call here can
 * also trigger that resolution. A null result from the module is turned into a
 * NullPointerException.
 */
package com.calvotro.core.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class NetworkModule_ProvideSSLSocketFactoryFactory implements Factory<SSLSocketFactory> {
  private final NetworkModule module;

  private final Provider<KeyManagerFactory> keyManagerFactoryProvider;

  private final Provider<TrustManagerFactory> trustManagerFactoryProvider;

  public NetworkModule_ProvideSSLSocketFactoryFactory(NetworkModule module,
      Provider<KeyManagerFactory> keyManagerFactoryProvider,
      Provider<TrustManagerFactory> trustManagerFactoryProvider) {
    this.module = module;
    this.keyManagerFactoryProvider = keyManagerFactoryProvider;
    this.trustManagerFactoryProvider = trustManagerFactoryProvider;
  }

  @Override
  public SSLSocketFactory get() {
    return provideInstance(module, keyManagerFactoryProvider, trustManagerFactoryProvider);
  }

  public static SSLSocketFactory provideInstance(NetworkModule module,
      Provider<KeyManagerFactory> keyManagerFactoryProvider,
      Provider<TrustManagerFactory> trustManagerFactoryProvider) {
    // Key managers are resolved before trust managers, and both are fetched anew on every call.
    return proxyProvideSSLSocketFactory(module, keyManagerFactoryProvider.get(), trustManagerFactoryProvider.get());
  }

  public static NetworkModule_ProvideSSLSocketFactoryFactory create(NetworkModule module,
      Provider<KeyManagerFactory> keyManagerFactoryProvider,
      Provider<TrustManagerFactory> trustManagerFactoryProvider) {
    return new NetworkModule_ProvideSSLSocketFactoryFactory(module, keyManagerFactoryProvider, trustManagerFactoryProvider);
  }

  public static SSLSocketFactory proxyProvideSSLSocketFactory(NetworkModule instance,
      KeyManagerFactory keyManagerFactory, TrustManagerFactory trustManagerFactory) {
    return Preconditions.checkNotNull(instance.provideSSLSocketFactory(keyManagerFactory, trustManagerFactory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
