/*
 * Adapts NetworkModule.provideLogInterceptor to Dagger's Factory; get(), provideInstance and
 * proxyProvideLogInterceptor all end in the same module call.
 */
package com.calvotro.core.di.module;

import com.calvotro.core.interceptor.LogInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() creates a new LogInterceptor; the component caches the one the client gets.
 */
public final class NetworkModule_ProvideLogInterceptorFactory implements Factory<LogInterceptor> {
  private final NetworkModule module;

  public NetworkModule_ProvideLogInterceptorFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public LogInterceptor get() {
    return provideInstance(module);
  }

  public static LogInterceptor provideInstance(NetworkModule module) {
    return proxyProvideLogInterceptor(module);
  }

  /**
   * create only stores the module; nothing is built until get().
   */
  public static NetworkModule_ProvideLogInterceptorFactory create(NetworkModule module) {
    return new NetworkModule_ProvideLogInterceptorFactory(module);
  }

  /**
   * checkNotNull turns a null from the module into a NullPointerException carrying this message.
   */
  public static LogInterceptor proxyProvideLogInterceptor(NetworkModule instance) {
    return Preconditions.checkNotNull(instance.provideLogInterceptor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
