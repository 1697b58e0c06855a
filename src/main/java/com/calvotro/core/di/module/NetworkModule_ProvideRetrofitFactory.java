/*
 * Hands Dagger a Retrofit built by the NetworkModule instance. get() pulls the base URL, HTTP
 * client, call adapter factory and converter factory from their providers and passes them, in that
 * order, to the module's provideRetrofit. provideInstance does the provider lookups and
 * proxyProvideRetrofit does the module call, so code that already holds plain values can call the
 * proxy directly. Nothing is cached here, so each get() repeats the whole lookup and build.
 */
package com.calvotro.core.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Supplies a Retrofit built by NetworkModule.provideRetrofit from the base URL, the client, the call
 * adapter and the converter; every get() resolves all four again.
 */
public final class NetworkModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  /**
   * The module whose provideRetrofit does the building; it is called again on every get().
   */
  private final NetworkModule module;

  private final Provider<String> baseURLProvider;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<CallAdapter.Factory> rxJava2CallAdapterFactoryProvider;

  private final Provider<Converter.Factory> converterFactoryProvider;

  public NetworkModule_ProvideRetrofitFactory(NetworkModule module,
      Provider<String> baseURLProvider,
      Provider<OkHttpClient> clientProvider,
      Provider<CallAdapter.Factory> rxJava2CallAdapterFactoryProvider,
      Provider<Converter.Factory> converterFactoryProvider) {
    this.module = module;
    this.baseURLProvider = baseURLProvider;
    this.clientProvider = clientProvider;
    this.rxJava2CallAdapterFactoryProvider = rxJava2CallAdapterFactoryProvider;
    this.converterFactoryProvider = converterFactoryProvider;
  }

  @Override
  public Retrofit get() {
    return provideInstance(module, baseURLProvider, clientProvider, rxJava2CallAdapterFactoryProvider, converterFactoryProvider);
  }

  public static Retrofit provideInstance(NetworkModule module,
      Provider<String> baseURLProvider,
      Provider<OkHttpClient> clientProvider,
      Provider<CallAdapter.Factory> rxJava2CallAdapterFactoryProvider,
      Provider<Converter.Factory> converterFactoryProvider) {
    // Each provider is asked once per call, in argument order. An exception from any of them
    // propagates before the module is reached.
    return proxyProvideRetrofit(module, baseURLProvider.get(), clientProvider.get(), rxJava2CallAdapterFactoryProvider.get(), converterFactoryProvider.get());
  }

  /**
   * Only stores its arguments; no provider is read until get() runs.
   */
  public static NetworkModule_ProvideRetrofitFactory create(NetworkModule module,
      Provider<String> baseURLProvider,
      Provider<OkHttpClient> clientProvider,
      Provider<CallAdapter.Factory> rxJava2CallAdapterFactoryProvider,
      Provider<Converter.Factory> converterFactoryProvider) {
    return new NetworkModule_ProvideRetrofitFactory(module, baseURLProvider, clientProvider, rxJava2CallAdapterFactoryProvider, converterFactoryProvider);
  }

  public static Retrofit proxyProvideRetrofit(NetworkModule instance,
      String baseURL,
      OkHttpClient client,
      CallAdapter.Factory rxJava2CallAdapterFactory,
      Converter.Factory converterFactory) {
    // provideRetrofit is not marked @Nullable, so a null from it throws a NullPointerException
    // with this message instead of being handed to whatever is being injected.
    return Preconditions.checkNotNull(instance.provideRetrofit(baseURL, client, rxJava2CallAdapterFactory, converterFactory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
