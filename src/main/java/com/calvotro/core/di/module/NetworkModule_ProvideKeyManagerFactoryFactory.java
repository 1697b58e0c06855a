/*
 * Dagger factory that builds a KeyManagerFactory by taking a KeyStore from its provider and
 * passing it to NetworkModule.provideKeyManagerFactory. get() forwards to the static
 * provideInstance, which resolves the provider on every call because nothing is cached in this
 * class.
 */
package com.calvotro.core.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.security.KeyStore;

import javax.inject.Provider;
import javax.net.ssl.KeyManagerFactory;

public final class NetworkModule_ProvideKeyManagerFactoryFactory implements Factory<KeyManagerFactory> {
  private final NetworkModule module;

  private final Provider<KeyStore> keyStoreProvider;

  public NetworkModule_ProvideKeyManagerFactoryFactory(NetworkModule module,
      Provider<KeyStore> keyStoreProvider) {
    this.module = module;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public KeyManagerFactory get() {
    return provideInstance(module, keyStoreProvider);
  }

  public static KeyManagerFactory provideInstance(NetworkModule module,
      Provider<KeyStore> keyStoreProvider) {
    return proxyProvideKeyManagerFactory(module, keyStoreProvider.get());
  }

  public static NetworkModule_ProvideKeyManagerFactoryFactory create(NetworkModule module,
      Provider<KeyStore> keyStoreProvider) {
    return new NetworkModule_ProvideKeyManagerFactoryFactory(module, keyStoreProvider);
  }

  public static KeyManagerFactory proxyProvideKeyManagerFactory(NetworkModule instance,
      KeyStore keyStore) {
    // A null from provideKeyManagerFactory is never passed on: checkNotNull throws
    // NullPointerException with this message instead.
    return Preconditions.checkNotNull(instance.provideKeyManagerFactory(keyStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
