/*
 * Adapts NetworkModule.provideObjectMapper to Dagger's Factory; get(), provideInstance and
 * proxyProvideObjectMapper all end in the same module call.
 */
package com.calvotro.core.di.module;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() configures a new ObjectMapper; the component caches one for the converter.
 */
public final class NetworkModule_ProvideObjectMapperFactory implements Factory<ObjectMapper> {
  private final NetworkModule module;

  public NetworkModule_ProvideObjectMapperFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public ObjectMapper get() {
    return provideInstance(module);
  }

  public static ObjectMapper provideInstance(NetworkModule module) {
    return proxyProvideObjectMapper(module);
  }

  /**
   * create only stores the module; no mapper exists until get().
   */
  public static NetworkModule_ProvideObjectMapperFactory create(NetworkModule module) {
    return new NetworkModule_ProvideObjectMapperFactory(module);
  }

  public static ObjectMapper proxyProvideObjectMapper(NetworkModule instance) {
    // checkNotNull turns a null from the module into a NullPointerException carrying this message.
    return Preconditions.checkNotNull(instance.provideObjectMapper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
