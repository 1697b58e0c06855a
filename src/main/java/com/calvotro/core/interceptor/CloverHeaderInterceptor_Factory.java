/*
 * Builds CloverHeaderInterceptor instances for Dagger. Each get call creates a new interceptor
 * through the no-arg constructor, then assigns its three fields through the static setters of
 * CloverHeaderInterceptor_MembersInjector. The setters receive values drawn from the providers.
 * The providers are read on every get, so each instance holds whatever they return at that moment.
 */
package com.calvotro.core.interceptor;

import com.calvotro.core.AcceptLanguage;
import com.calvotro.core.model.CloverInfo;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CloverHeaderInterceptor_Factory implements Factory<CloverHeaderInterceptor> {
  private final Provider<CloverInfo> cloverInfoProvider;

  private final Provider<AcceptLanguage> acceptLanguageProvider;

  private final Provider<Boolean> useAcceptLanguageProvider;

  public CloverHeaderInterceptor_Factory(
      Provider<CloverInfo> cloverInfoProvider,
      Provider<AcceptLanguage> acceptLanguageProvider,
      Provider<Boolean> useAcceptLanguageProvider) {
    this.cloverInfoProvider = cloverInfoProvider;
    this.acceptLanguageProvider = acceptLanguageProvider;
    this.useAcceptLanguageProvider = useAcceptLanguageProvider;
  }

  @Override
  public CloverHeaderInterceptor get() {
    return provideInstance(
        cloverInfoProvider, acceptLanguageProvider, useAcceptLanguageProvider);
  }

  /**
   * Construction must come before injection: until the three inject calls run, the interceptor's
   * fields are null and intercept would fail on cloverInfo.
   */
  public static CloverHeaderInterceptor provideInstance(
      Provider<CloverInfo> cloverInfoProvider,
      Provider<AcceptLanguage> acceptLanguageProvider,
      Provider<Boolean> useAcceptLanguageProvider) {
    CloverHeaderInterceptor instance = new CloverHeaderInterceptor();
    CloverHeaderInterceptor_MembersInjector.injectCloverInfo(instance, cloverInfoProvider.get());
    CloverHeaderInterceptor_MembersInjector.injectAcceptLanguage(
        instance, acceptLanguageProvider.get());
    CloverHeaderInterceptor_MembersInjector.injectUseAcceptLanguage(
        instance, useAcceptLanguageProvider.get());
    return instance;
  }

  public static CloverHeaderInterceptor_Factory create(
      Provider<CloverInfo> cloverInfoProvider,
      Provider<AcceptLanguage> acceptLanguageProvider,
      Provider<Boolean> useAcceptLanguageProvider) {
    return new CloverHeaderInterceptor_Factory(
        cloverInfoProvider, acceptLanguageProvider, useAcceptLanguageProvider);
  }

  /**
   * Returns an interceptor with no fields assigned, so the caller must inject them before it
   * handles a request.
   */
  public static CloverHeaderInterceptor newCloverHeaderInterceptor() {
    return new CloverHeaderInterceptor();
  }
}
