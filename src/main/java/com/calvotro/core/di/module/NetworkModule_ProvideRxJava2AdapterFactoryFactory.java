/*
 * Hands Dagger the call adapter factory from NetworkModule.provideRxJava2AdapterFactory. The
 * module is asked again on every get(), and a null result is rejected with a NullPointerException.
 */
package com.calvotro.core.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.CallAdapter;

/**
 * Supplies the RxJava 2 call adapter factory Retrofit is built with.
 */
public final class NetworkModule_ProvideRxJava2AdapterFactoryFactory implements Factory<CallAdapter.Factory> {
  private final NetworkModule module;

  public NetworkModule_ProvideRxJava2AdapterFactoryFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public CallAdapter.Factory get() {
    return provideInstance(module);
  }

  public static CallAdapter.Factory provideInstance(NetworkModule module) {
    return proxyProvideRxJava2AdapterFactory(module);
  }

  public static NetworkModule_ProvideRxJava2AdapterFactoryFactory create(NetworkModule module) {
    return new NetworkModule_ProvideRxJava2AdapterFactoryFactory(module);
  }

  public static CallAdapter.Factory proxyProvideRxJava2AdapterFactory(NetworkModule instance) {
    // The module method takes no inputs, so this call is all the work that provideInstance and
    // get() do.
    return Preconditions.checkNotNull(instance.provideRxJava2AdapterFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
