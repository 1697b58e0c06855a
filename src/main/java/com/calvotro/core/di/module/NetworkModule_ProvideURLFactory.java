/*
 * Hands Dagger the base URL string that NetworkModule.provideURL returns for a configured base URL
 * and a CloverInfo. get() reads both providers on every call and passes their values to the
 * module.
 */
package com.calvotro.core.di.module;

import com.calvotro.core.model.CloverInfo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the Retrofit base URL: the builder's baseURL, else the one CloverInfo gives.
 */
public final class NetworkModule_ProvideURLFactory implements Factory<String> {
  private final NetworkModule module;

  /**
   * A separate String binding from the URL this factory supplies; it is passed as provideURL's
   * first argument.
   */
  private final Provider<String> baseURLProvider;

  /**
   * Second input to provideURL, resolved fresh on each get().
   */
  private final Provider<CloverInfo> cloverInfoProvider;

  public NetworkModule_ProvideURLFactory(NetworkModule module,
      Provider<String> baseURLProvider,
      Provider<CloverInfo> cloverInfoProvider) {
    this.module = module;
    this.baseURLProvider = baseURLProvider;
    this.cloverInfoProvider = cloverInfoProvider;
  }

  @Override
  public String get() {
    return provideInstance(module, baseURLProvider, cloverInfoProvider);
  }

  public static String provideInstance(NetworkModule module,
      Provider<String> baseURLProvider,
      Provider<CloverInfo> cloverInfoProvider) {
    return proxyProvideURL(module, baseURLProvider.get(), cloverInfoProvider.get());
  }

  public static NetworkModule_ProvideURLFactory create(NetworkModule module,
      Provider<String> baseURLProvider,
      Provider<CloverInfo> cloverInfoProvider) {
    return new NetworkModule_ProvideURLFactory(module, baseURLProvider, cloverInfoProvider);
  }

  public static String proxyProvideURL(NetworkModule instance,
      String baseURL,
      CloverInfo cloverInfo) {
    // A null URL from the module throws a NullPointerException with this message, so nothing
    // downstream is handed null.
    return Preconditions.checkNotNull(instance.provideURL(baseURL, cloverInfo), "Cannot return null from a non-@Nullable @Provides method");
  }
}
