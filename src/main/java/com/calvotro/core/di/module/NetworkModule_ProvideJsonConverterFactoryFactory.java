/*
 * Adapts NetworkModule.provideJsonConverterFactory to Dagger's Factory. get() fetches the
 * ObjectMapper from omProvider on each call and passes it to the module, so whether converters
 * share one mapper depends on how omProvider is scoped. A null result from the module raises
 * NullPointerException with the shown message.
 */
package com.calvotro.core.di.module;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Converter;

/**
 * Supplies the Jackson converter factory built on the mapper from omProvider.
 */
public final class NetworkModule_ProvideJsonConverterFactoryFactory implements Factory<Converter.Factory> {
  private final NetworkModule module;

  private final Provider<ObjectMapper> omProvider;

  public NetworkModule_ProvideJsonConverterFactoryFactory(NetworkModule module,
      Provider<ObjectMapper> omProvider) {
    this.module = module;
    this.omProvider = omProvider;
  }

  @Override
  public Converter.Factory get() {
    // No caching here: each get() calls the module again and yields a new result.
    return provideInstance(module, omProvider);
  }

  public static Converter.Factory provideInstance(NetworkModule module,
      Provider<ObjectMapper> omProvider) {
    return proxyProvideJsonConverterFactory(module, omProvider.get());
  }

  /**
   * create only stores the arguments; neither the mapper nor the converter is built until get().
   */
  public static NetworkModule_ProvideJsonConverterFactoryFactory create(NetworkModule module,
      Provider<ObjectMapper> omProvider) {
    return new NetworkModule_ProvideJsonConverterFactoryFactory(module, omProvider);
  }

  /**
   * Lets a caller pass a ready ObjectMapper directly, bypassing omProvider.
   */
  public static Converter.Factory proxyProvideJsonConverterFactory(NetworkModule instance,
      ObjectMapper om) {
    return Preconditions.checkNotNull(instance.provideJsonConverterFactory(om), "Cannot return null from a non-@Nullable @Provides method");
  }
}
