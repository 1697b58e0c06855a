/*
 * Adapts NetworkModule.provideGzipRequestInterceptor to a Factory. Each get() goes through
 * provideInstance and the proxy and yields a new interceptor, so sharing one instance depends on
 * the DoubleCheck wrapper the component applies.
 */
package com.calvotro.core.di.module;

import com.calvotro.core.interceptor.GzipRequestInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_ProvideGzipRequestInterceptorFactory
    implements Factory<GzipRequestInterceptor> {
  private final NetworkModule module;

  public NetworkModule_ProvideGzipRequestInterceptorFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public GzipRequestInterceptor get() {
    return provideInstance(module);
  }

  public static GzipRequestInterceptor provideInstance(NetworkModule module) {
    return proxyProvideGzipRequestInterceptor(module);
  }

  public static NetworkModule_ProvideGzipRequestInterceptorFactory create(NetworkModule module) {
    return new NetworkModule_ProvideGzipRequestInterceptorFactory(module);
  }

  /**
   * A null interceptor from the module becomes a NullPointerException here instead of being added
   * to the OkHttpClient.
   */
  public static GzipRequestInterceptor proxyProvideGzipRequestInterceptor(NetworkModule instance) {
    return Preconditions.checkNotNull(
        instance.provideGzipRequestInterceptor(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
