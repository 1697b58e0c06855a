/*
 * Wires the NetworkComponent object graph. The Builder collects a NetworkModule, a
 * CloverComponent, a Context, an optional base URL and an optional Accept-Language flag, and the
 * constructor turns them into a chain of providers in initialize. Nothing is built at that point:
 * calling okHttpClient() or retroFit() pulls values through the chain, and the TLS material,
 * interceptors and URL are fetched from the module and the CloverComponent only then. Most links
 * are wrapped in DoubleCheck, so each such object is made once per component instance and then
 * shared by every later call.
 */
package com.calvotro.core.di;

import android.content.Context;

import com.calvotro.core.AcceptLanguage_Factory;
import com.calvotro.core.di.module.NetworkModule;
import com.calvotro.core.di.module.NetworkModule_ProvideConnectionSpecFactory;
import com.calvotro.core.di.module.NetworkModule_ProvideGzipRequestInterceptorFactory;
import com.calvotro.core.di.module.NetworkModule_ProvideJsonConverterFactoryFactory;
import com.calvotro.core.di.module.NetworkModule_ProvideKeyManagerFactoryFactory;
import com.calvotro.core.di.module.NetworkModule_ProvideLogInterceptorFactory;
import com.calvotro.core.di.module.NetworkModule_ProvideObjectMapperFactory;
import com.calvotro.core.di.module.NetworkModule_ProvideOkHttpClientFactory;
import com.calvotro.core.di.module.NetworkModule_ProvideRetrofitFactory;
import com.calvotro.core.di.module.NetworkModule_ProvideRxJava2AdapterFactoryFactory;
import com.calvotro.core.di.module.NetworkModule_ProvideSSLSocketFactoryFactory;
import com.calvotro.core.di.module.NetworkModule_ProvideTrustManagerFactoryFactory;
import com.calvotro.core.di.module.NetworkModule_ProvideURLFactory;
import com.calvotro.core.interceptor.CloverHeaderInterceptor_Factory;
import com.calvotro.core.interceptor.GzipRequestInterceptor;
import com.calvotro.core.interceptor.LogInterceptor;
import com.calvotro.core.model.CloverInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import java.security.KeyStore;
import java.util.List;

import javax.inject.Provider;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;

public final class DaggerNetworkComponent implements NetworkComponent {
  private Provider<List<ConnectionSpec>> provideConnectionSpecProvider;

  /**
   * Adapters over CloverComponent methods (also keyStoreProvider, cloverInfoProvider and
   * hostnameVerifierProvider) ask the component again on every get(). Their values are only reused
   * because the DoubleCheck providers that consume them cache their own results.
   */
  private TrustStoreProvider trustStoreProvider;

  private Provider<TrustManagerFactory> provideTrustManagerFactoryProvider;

  private KeyStoreProvider keyStoreProvider;

  private Provider<KeyManagerFactory> provideKeyManagerFactoryProvider;

  private Provider<SSLSocketFactory> provideSSLSocketFactoryProvider;

  private CloverInfoProvider cloverInfoProvider;

  private Provider<Context> contextProvider;

  /**
   * Not wrapped in DoubleCheck. It is only reached through the header interceptor and, in turn,
   * the memoized OkHttpClient, so in practice it is asked once per component.
   */
  private AcceptLanguage_Factory acceptLanguageProvider;

  private Provider<Boolean> useAcceptLanguageProvider;

  private CloverHeaderInterceptor_Factory cloverHeaderInterceptorProvider;

  private Provider<LogInterceptor> provideLogInterceptorProvider;

  private Provider<GzipRequestInterceptor> provideGzipRequestInterceptorProvider;

  private HostnameVerifierProvider hostnameVerifierProvider;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<String> baseURLProvider;

  /**
   * Unscoped, so the URL is recomputed on each get(). Its only consumer is the memoized Retrofit
   * provider, so the URL is resolved once per component.
   */
  private NetworkModule_ProvideURLFactory provideURLProvider;

  private Provider<CallAdapter.Factory> provideRxJava2AdapterFactoryProvider;

  private Provider<ObjectMapper> provideObjectMapperProvider;

  private Provider<Converter.Factory> provideJsonConverterFactoryProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  /**
   * Reached only through Builder.build(), which has already defaulted the module and rejected a
   * missing CloverComponent or Context.
   */
  private DaggerNetworkComponent(Builder builder) {
    initialize(builder);
  }

  public static NetworkComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here. Each factory captures the provider references passed to create() at that
   * moment. Every field is therefore assigned before any factory that takes it; moving a line
   * below its consumer would hand that consumer null, and the failure would only appear when get()
   * runs.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.provideConnectionSpecProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideConnectionSpecFactory.create(builder.networkModule));
    // The trust manager factory is memoized because it has two consumers, the SSL socket factory
    // and the OkHttpClient, which takes its X509TrustManager. Both must see the same instance.
    this.trustStoreProvider = new TrustStoreProvider(builder.cloverComponent);
    this.provideTrustManagerFactoryProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideTrustManagerFactoryFactory.create(
                builder.networkModule, trustStoreProvider));
    this.keyStoreProvider = new KeyStoreProvider(builder.cloverComponent);
    this.provideKeyManagerFactoryProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideKeyManagerFactoryFactory.create(
                builder.networkModule, keyStoreProvider));
    // Needs both the key manager and trust manager factories, so the first request for it also
    // triggers the key store and trust store lookups on the CloverComponent.
    this.provideSSLSocketFactoryProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideSSLSocketFactoryFactory.create(
                builder.networkModule,
                provideKeyManagerFactoryProvider,
                provideTrustManagerFactoryProvider));
    this.cloverInfoProvider = new CloverInfoProvider(builder.cloverComponent);
    // InstanceFactory.create rejects null. build() has already checked the Context, so this cannot
    // fail here.
    this.contextProvider = InstanceFactory.create(builder.context);
    this.acceptLanguageProvider = AcceptLanguage_Factory.create(contextProvider);
    // createNullable because useAcceptLanguage is optional. The header interceptor factory may
    // therefore receive a provider whose value is null.
    this.useAcceptLanguageProvider = InstanceFactory.createNullable(builder.useAcceptLanguage);
    this.cloverHeaderInterceptorProvider =
        CloverHeaderInterceptor_Factory.create(
            cloverInfoProvider, acceptLanguageProvider, useAcceptLanguageProvider);
    this.provideLogInterceptorProvider =
        DoubleCheck.provider(NetworkModule_ProvideLogInterceptorFactory.create(builder.networkModule));
    this.provideGzipRequestInterceptorProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideGzipRequestInterceptorFactory.create(builder.networkModule));
    this.hostnameVerifierProvider = new HostnameVerifierProvider(builder.cloverComponent);
    // The first okHttpClient() call resolves every provider passed here, in turn: connection
    // specs, trust and key stores, socket factory, header, log and gzip interceptors, and hostname
    // verifier. An exception from any of them, such as a NullPointerException from a null
    // CloverComponent value, surfaces from that call.
    this.provideOkHttpClientProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideOkHttpClientFactory.create(
                builder.networkModule,
                provideConnectionSpecProvider,
                provideTrustManagerFactoryProvider,
                provideSSLSocketFactoryProvider,
                cloverHeaderInterceptorProvider,
                provideLogInterceptorProvider,
                provideGzipRequestInterceptorProvider,
                hostnameVerifierProvider));
    // Nullable as well. When baseURL was never set or is empty, NetworkModule.provideURL falls
    // back to the URL in CloverInfo.
    this.baseURLProvider = InstanceFactory.createNullable(builder.baseURL);
    this.provideURLProvider =
        NetworkModule_ProvideURLFactory.create(
            builder.networkModule, baseURLProvider, cloverInfoProvider);
    this.provideRxJava2AdapterFactoryProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideRxJava2AdapterFactoryFactory.create(builder.networkModule));
    this.provideObjectMapperProvider =
        DoubleCheck.provider(NetworkModule_ProvideObjectMapperFactory.create(builder.networkModule));
    this.provideJsonConverterFactoryProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideJsonConverterFactoryFactory.create(
                builder.networkModule, provideObjectMapperProvider));
    // Retrofit receives the same memoized OkHttpClient provider. The client behind retroFit() is
    // therefore the instance okHttpClient() returns.
    this.provideRetrofitProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideRetrofitFactory.create(
                builder.networkModule,
                provideURLProvider,
                provideOkHttpClientProvider,
                provideRxJava2AdapterFactoryProvider,
                provideJsonConverterFactoryProvider));
  }

  @Override
  public OkHttpClient okHttpClient() {
    return provideOkHttpClientProvider.get();
  }

  @Override
  public Retrofit retroFit() {
    return provideRetrofitProvider.get();
  }

  /**
   * Plain setters that collect the graph inputs. Nothing is validated until build(), apart from
   * the null checks in three of the setters.
   */
  private static final class Builder implements NetworkComponent.Builder {
    private NetworkModule networkModule;

    private CloverComponent cloverComponent;

    private String baseURL;

    private Context context;

    private Boolean useAcceptLanguage;

    /**
     * NetworkModule is optional and defaults to a fresh instance. CloverComponent and Context are
     * required and reported by type name in an IllegalStateException. baseURL and
     * useAcceptLanguage may stay null.
     */
    @Override
    public NetworkComponent build() {
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      if (cloverComponent == null) {
        throw new IllegalStateException(CloverComponent.class.getCanonicalName() + " must be set");
      }
      if (context == null) {
        throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
      }
      return new DaggerNetworkComponent(this);
    }

    @Override
    public Builder baseURL(String baseURL) {
      this.baseURL = baseURL;
      return this;
    }

    @Override
    public Builder networkModule(NetworkModule networkModule) {
      // networkModule, cloverComponent and context fail fast with a NullPointerException on null,
      // while baseURL and useAcceptLanguage accept null.
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    @Override
    public Builder cloverComponent(CloverComponent cloverComponent) {
      this.cloverComponent = Preconditions.checkNotNull(cloverComponent);
      return this;
    }

    @Override
    public Builder context(Context context) {
      this.context = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public Builder useAcceptLanguage(Boolean useAcceptLanguage) {
      this.useAcceptLanguage = useAcceptLanguage;
      return this;
    }
  }

  /**
   * Delegates to CloverComponent.trustStore() on each call. A null result becomes a
   * NullPointerException with the message below rather than reaching TrustManagerFactory.init.
   */
  private static class TrustStoreProvider implements Provider<KeyStore> {
    private final CloverComponent cloverComponent;

    TrustStoreProvider(CloverComponent cloverComponent) {
      this.cloverComponent = cloverComponent;
    }

    @Override
    public KeyStore get() {
      return Preconditions.checkNotNull(
          cloverComponent.trustStore(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Same pattern for the client key store consumed by the key manager factory.
   */
  private static class KeyStoreProvider implements Provider<KeyStore> {
    private final CloverComponent cloverComponent;

    KeyStoreProvider(CloverComponent cloverComponent) {
      this.cloverComponent = cloverComponent;
    }

    @Override
    public KeyStore get() {
      return Preconditions.checkNotNull(
          cloverComponent.keyStore(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Supplies CloverInfo to both the header interceptor and the base-URL fallback.
   */
  private static class CloverInfoProvider implements Provider<CloverInfo> {
    private final CloverComponent cloverComponent;

    CloverInfoProvider(CloverComponent cloverComponent) {
      this.cloverComponent = cloverComponent;
    }

    @Override
    public CloverInfo get() {
      return Preconditions.checkNotNull(
          cloverComponent.cloverInfo(), "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Supplies the hostname verifier installed on the OkHttpClient.
   */
  private static class HostnameVerifierProvider implements Provider<HostnameVerifier> {
    private final CloverComponent cloverComponent;

    HostnameVerifierProvider(CloverComponent cloverComponent) {
      this.cloverComponent = cloverComponent;
    }

    @Override
    public HostnameVerifier get() {
      return Preconditions.checkNotNull(
          cloverComponent.hostnameVerifier(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
