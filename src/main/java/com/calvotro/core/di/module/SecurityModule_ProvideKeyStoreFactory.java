/*
 * Dagger factory for the client KeyStore. It resolves CloverInfo and Context from their providers
 * and calls SecurityModule.provideKeyStore, which reruns the ordered search over keystore sources
 * on every get() since nothing is cached here. If the search ends in null, proxyProvideKeyStore
 * throws NullPointerException instead of returning it.
 */
package com.calvotro.core.di.module;

import android.content.Context;

import com.calvotro.core.model.CloverInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.security.KeyStore;

import javax.inject.Provider;

public final class SecurityModule_ProvideKeyStoreFactory implements Factory<KeyStore> {
  private final SecurityModule module;

  private final Provider<CloverInfo> cloverInfoProvider;

  private final Provider<Context> contextProvider;

  public SecurityModule_ProvideKeyStoreFactory(SecurityModule module,
      Provider<CloverInfo> cloverInfoProvider, Provider<Context> contextProvider) {
    this.module = module;
    this.cloverInfoProvider = cloverInfoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public KeyStore get() {
    return provideInstance(module, cloverInfoProvider, contextProvider);
  }

  public static KeyStore provideInstance(SecurityModule module,
      Provider<CloverInfo> cloverInfoProvider, Provider<Context> contextProvider) {
    // CloverInfo is resolved before Context; the module uses only its device id, as the password
    // of the settings keystore.
    return proxyProvideKeyStore(module, cloverInfoProvider.get(), contextProvider.get());
  }

  public static SecurityModule_ProvideKeyStoreFactory create(SecurityModule module,
      Provider<CloverInfo> cloverInfoProvider, Provider<Context> contextProvider) {
    return new SecurityModule_ProvideKeyStoreFactory(module, cloverInfoProvider, contextProvider);
  }

  public static KeyStore proxyProvideKeyStore(SecurityModule instance, CloverInfo cloverInfo,
      Context context) {
    return Preconditions.checkNotNull(instance.provideKeyStore(cloverInfo, context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
