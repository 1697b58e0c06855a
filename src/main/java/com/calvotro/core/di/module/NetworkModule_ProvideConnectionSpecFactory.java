/*
 * Adapts NetworkModule.provideConnectionSpec to a Factory. get() reaches the module through
 * provideInstance and the proxy on every call without caching anything, so the component wraps it
 * in DoubleCheck to reuse one list. A null result becomes a NullPointerException with the message
 * shown.
 */
package com.calvotro.core.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.List;

import okhttp3.ConnectionSpec;

public final class NetworkModule_ProvideConnectionSpecFactory
    implements Factory<List<ConnectionSpec>> {
  private final NetworkModule module;

  public NetworkModule_ProvideConnectionSpecFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public List<ConnectionSpec> get() {
    return provideInstance(module);
  }

  public static List<ConnectionSpec> provideInstance(NetworkModule module) {
    return proxyProvideConnectionSpec(module);
  }

  public static NetworkModule_ProvideConnectionSpecFactory create(NetworkModule module) {
    return new NetworkModule_ProvideConnectionSpecFactory(module);
  }

  /**
   * The static proxy lets callers that hold only a module instance make the same checked call
   * without building a factory.
   */
  public static List<ConnectionSpec> proxyProvideConnectionSpec(NetworkModule instance) {
    return Preconditions.checkNotNull(
        instance.provideConnectionSpec(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
