/*
 * Dagger factory for the server trust store: it resolves a Context and calls
 * SecurityModule.provideTrustStore, which builds a new in-memory store on each get().
 */
package com.calvotro.core.di.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.security.KeyStore;

import javax.inject.Provider;

public final class SecurityModule_ProvideTrustStoreFactory implements Factory<KeyStore> {
  private final SecurityModule module;

  private final Provider<Context> contextProvider;

  public SecurityModule_ProvideTrustStoreFactory(SecurityModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public KeyStore get() {
    return provideInstance(module, contextProvider);
  }

  public static KeyStore provideInstance(SecurityModule module,
      Provider<Context> contextProvider) {
    return proxyProvideTrustStore(module, contextProvider.get());
  }

  public static SecurityModule_ProvideTrustStoreFactory create(SecurityModule module,
      Provider<Context> contextProvider) {
    return new SecurityModule_ProvideTrustStoreFactory(module, contextProvider);
  }

  public static KeyStore proxyProvideTrustStore(SecurityModule instance, Context context) {
    // provideTrustStore returns null when config lacks the ca_server certificate or building the
    // store throws, and in those cases this check raises NullPointerException.
    return Preconditions.checkNotNull(instance.provideTrustStore(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
