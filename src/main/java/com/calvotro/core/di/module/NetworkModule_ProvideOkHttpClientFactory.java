/*
 * Dagger factory that assembles the OkHttpClient from seven resolved dependencies: connection
 * specs, a trust manager factory, an SSL socket factory, three interceptors and a hostname
 * verifier. Instances come from create() or the constructor. get() forwards to the static
 * provideInstance, which resolves every provider and hands the results to
 * proxyProvideOkHttpClient, which calls NetworkModule.provideOkHttpClient. Nothing is cached here,
 * so each get() resolves every dependency again and makes another call into the module.
 */
package com.calvotro.core.di.module;

import com.calvotro.core.interceptor.CloverHeaderInterceptor;
import com.calvotro.core.interceptor.GzipRequestInterceptor;
import com.calvotro.core.interceptor.LogInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.List;

import javax.inject.Provider;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkModule module;

  /**
   * The whole list of allowed connection specs is one injected value, not one spec per provider.
   */
  private final Provider<List<ConnectionSpec>> connectionSpecProvider;

  private final Provider<TrustManagerFactory> trustManagerFactoryProvider;

  /**
   * The socket factory is injected separately from the TrustManagerFactory, and both go to
   * provideOkHttpClient, so each comes from its own binding.
   */
  private final Provider<SSLSocketFactory> sslSocketFactoryProvider;

  private final Provider<CloverHeaderInterceptor> cloverHeaderInterceptorProvider;

  private final Provider<LogInterceptor> logInterceptorProvider;

  private final Provider<GzipRequestInterceptor> gzipRequestInterceptorProvider;

  private final Provider<HostnameVerifier> hostnameVerifierProvider;

  public NetworkModule_ProvideOkHttpClientFactory(NetworkModule module,
      Provider<List<ConnectionSpec>> connectionSpecProvider,
      Provider<TrustManagerFactory> trustManagerFactoryProvider,
      Provider<SSLSocketFactory> sslSocketFactoryProvider,
      Provider<CloverHeaderInterceptor> cloverHeaderInterceptorProvider,
      Provider<LogInterceptor> logInterceptorProvider,
      Provider<GzipRequestInterceptor> gzipRequestInterceptorProvider,
      Provider<HostnameVerifier> hostnameVerifierProvider) {
    this.module = module;
    this.connectionSpecProvider = connectionSpecProvider;
    this.trustManagerFactoryProvider = trustManagerFactoryProvider;
    this.sslSocketFactoryProvider = sslSocketFactoryProvider;
    this.cloverHeaderInterceptorProvider = cloverHeaderInterceptorProvider;
    this.logInterceptorProvider = logInterceptorProvider;
    this.gzipRequestInterceptorProvider = gzipRequestInterceptorProvider;
    this.hostnameVerifierProvider = hostnameVerifierProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideInstance(module, connectionSpecProvider, trustManagerFactoryProvider, sslSocketFactoryProvider, cloverHeaderInterceptorProvider, logInterceptorProvider, gzipRequestInterceptorProvider, hostnameVerifierProvider);
  }

  public static OkHttpClient provideInstance(NetworkModule module,
      Provider<List<ConnectionSpec>> connectionSpecProvider,
      Provider<TrustManagerFactory> trustManagerFactoryProvider,
      Provider<SSLSocketFactory> sslSocketFactoryProvider,
      Provider<CloverHeaderInterceptor> cloverHeaderInterceptorProvider,
      Provider<LogInterceptor> logInterceptorProvider,
      Provider<GzipRequestInterceptor> gzipRequestInterceptorProvider,
      Provider<HostnameVerifier> hostnameVerifierProvider) {
    // Each provider's get() runs here, left to right in parameter order, before the module method
    // is invoked. An exception from any provider stops client creation before provideOkHttpClient
    // runs.
    return proxyProvideOkHttpClient(module, connectionSpecProvider.get(), trustManagerFactoryProvider.get(), sslSocketFactoryProvider.get(), cloverHeaderInterceptorProvider.get(), logInterceptorProvider.get(), gzipRequestInterceptorProvider.get(), hostnameVerifierProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(NetworkModule module,
      Provider<List<ConnectionSpec>> connectionSpecProvider,
      Provider<TrustManagerFactory> trustManagerFactoryProvider,
      Provider<SSLSocketFactory> sslSocketFactoryProvider,
      Provider<CloverHeaderInterceptor> cloverHeaderInterceptorProvider,
      Provider<LogInterceptor> logInterceptorProvider,
      Provider<GzipRequestInterceptor> gzipRequestInterceptorProvider,
      Provider<HostnameVerifier> hostnameVerifierProvider) {
    return new NetworkModule_ProvideOkHttpClientFactory(module, connectionSpecProvider, trustManagerFactoryProvider, sslSocketFactoryProvider, cloverHeaderInterceptorProvider, logInterceptorProvider, gzipRequestInterceptorProvider, hostnameVerifierProvider);
  }

  /**
   * Takes already-resolved instances, so it can be called without providers. The module result
   * must still be non-null, or a NullPointerException carrying the message below is thrown.
   */
  public static OkHttpClient proxyProvideOkHttpClient(NetworkModule instance,
      List<ConnectionSpec> connectionSpec, TrustManagerFactory trustManagerFactory,
      SSLSocketFactory sslSocketFactory, CloverHeaderInterceptor cloverHeaderInterceptor,
      LogInterceptor logInterceptor, GzipRequestInterceptor gzipRequestInterceptor,
      HostnameVerifier hostnameVerifier) {
    return Preconditions.checkNotNull(instance.provideOkHttpClient(connectionSpec, trustManagerFactory, sslSocketFactory, cloverHeaderInterceptor, logInterceptor, gzipRequestInterceptor, hostnameVerifier), "Cannot return null from a non-@Nullable @Provides method");
  }
}
