/*
 * Builds the CloverComponent graph by hand: initialize turns each module method into a Provider,
 * and the four interface methods only call get on them. The order in initialize matters, because
 * the key store provider is given cloverInfoProvider and contextProvider, which must already be
 * assigned or null would be captured. The Builder creates both modules itself, so a caller
 * supplies only the Context.
 */
package com.calvotro.core.di;

import android.content.Context;

import com.calvotro.core.di.module.CloverModule;
import com.calvotro.core.di.module.CloverModule_ProvideSerialFactory;
import com.calvotro.core.di.module.SecurityModule;
import com.calvotro.core.di.module.SecurityModule_HostnameVerifierFactory;
import com.calvotro.core.di.module.SecurityModule_ProvideKeyStoreFactory;
import com.calvotro.core.di.module.SecurityModule_ProvideTrustStoreFactory;
import com.calvotro.core.model.CloverInfo;
import com.calvotro.core.model.CloverInfo_Factory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import java.security.KeyStore;

import javax.inject.Provider;
import javax.net.ssl.HostnameVerifier;

/**
 * Wires CloverModule and SecurityModule, in the form of a generated component (the graph carries
 * no annotations to generate it from). The identity values (device and merchant id, auth token,
 * serial, user agent, URL) are read again on every use, so a token set after activation is picked
 * up; the key store, trust store and CloverInfo are built once per component.
 */
public final class DaggerCloverComponent implements CloverComponent {
  private Provider<Context> contextProvider;

  private Provider<CloverInfo> cloverInfoProvider;

  private Provider<KeyStore> provideKeyStoreProvider;

  private Provider<KeyStore> provideTrustStoreProvider;

  private Provider<HostnameVerifier> hostnameVerifierProvider;

  /**
   * Private, so instances come only from builder().build(), which has already checked the context.
   */
  private DaggerCloverComponent(Builder builder) {
    initialize(builder);
  }

  public static CloverComponent.Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    final CloverModule cloverModule = builder.cloverModule;
    final Context context = builder.context;
    // InstanceFactory wraps the context as a Provider so it can be handed to the factories below.
    this.contextProvider = InstanceFactory.create(context);
    // Each identity value is an unscoped lambda Provider, so the module method runs on every get
    // of it; only the serial goes through a generated factory. DoubleCheck then builds CloverInfo
    // on first get and returns that same instance afterwards.
    this.cloverInfoProvider =
        DoubleCheck.provider(
            CloverInfo_Factory.create(
                () -> cloverModule.provideDeviceId(context),
                () -> cloverModule.provideMerchantId(context),
                CloverModule_ProvideSerialFactory.create(cloverModule),
                () -> cloverModule.provideToken(context),
                () -> cloverModule.provideUserAgent(context),
                () -> cloverModule.provideBaseURL(context)));
    // Must follow cloverInfoProvider and contextProvider, since this factory receives both as
    // arguments.
    this.provideKeyStoreProvider =
        DoubleCheck.provider(
            SecurityModule_ProvideKeyStoreFactory.create(
                builder.securityModule, cloverInfoProvider, contextProvider));
    // Depends only on the context, so it could be built before CloverInfo.
    this.provideTrustStoreProvider =
        DoubleCheck.provider(
            SecurityModule_ProvideTrustStoreFactory.create(builder.securityModule, contextProvider));
    // Needs no other provider; DoubleCheck keeps a single verifier per component.
    this.hostnameVerifierProvider =
        DoubleCheck.provider(SecurityModule_HostnameVerifierFactory.create(builder.securityModule));
  }

  @Override
  public KeyStore trustStore() {
    // The first call builds the store, and later calls return the cached one; the same holds for
    // the methods below.
    return provideTrustStoreProvider.get();
  }

  @Override
  public KeyStore keyStore() {
    return provideKeyStoreProvider.get();
  }

  @Override
  public CloverInfo cloverInfo() {
    return cloverInfoProvider.get();
  }

  @Override
  public HostnameVerifier hostnameVerifier() {
    return hostnameVerifierProvider.get();
  }

  /**
   * context is required; the modules default to new instances.
   */
  private static final class Builder implements CloverComponent.Builder {
    /**
     * Modules are created with the builder, so each component gets its own module instances.
     */
    private final CloverModule cloverModule = new CloverModule();

    private final SecurityModule securityModule = new SecurityModule();

    private Context context;

    @Override
    public CloverComponent build() {
      // context(null) already throws, so this catches build() being called without any context()
      // call.
      if (context == null) {
        throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
      }
      return new DaggerCloverComponent(this);
    }

    @Override
    public Builder context(Context context) {
      // Preconditions.checkNotNull throws NullPointerException on null, so a null context fails
      // here rather than at build().
      this.context = Preconditions.checkNotNull(context);
      return this;
    }
  }
}
