/*
 * Assigns the three injected fields of an already-built CloverHeaderInterceptor. injectMembers
 * sets all three at once from the stored providers, and the static setters, which the factory
 * calls directly, set them one at a time. The setters write the package-visible fields without
 * checks, so null values are stored as given.
 */
package com.calvotro.core.interceptor;

import com.calvotro.core.AcceptLanguage;
import com.calvotro.core.model.CloverInfo;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CloverHeaderInterceptor_MembersInjector
    implements MembersInjector<CloverHeaderInterceptor> {
  private final Provider<CloverInfo> cloverInfoProvider;

  private final Provider<AcceptLanguage> acceptLanguageProvider;

  private final Provider<Boolean> useAcceptLanguageProvider;

  public CloverHeaderInterceptor_MembersInjector(
      Provider<CloverInfo> cloverInfoProvider,
      Provider<AcceptLanguage> acceptLanguageProvider,
      Provider<Boolean> useAcceptLanguageProvider) {
    this.cloverInfoProvider = cloverInfoProvider;
    this.acceptLanguageProvider = acceptLanguageProvider;
    this.useAcceptLanguageProvider = useAcceptLanguageProvider;
  }

  public static MembersInjector<CloverHeaderInterceptor> create(
      Provider<CloverInfo> cloverInfoProvider,
      Provider<AcceptLanguage> acceptLanguageProvider,
      Provider<Boolean> useAcceptLanguageProvider) {
    return new CloverHeaderInterceptor_MembersInjector(
        cloverInfoProvider, acceptLanguageProvider, useAcceptLanguageProvider);
  }

  @Override
  public void injectMembers(CloverHeaderInterceptor instance) {
    // Each provider is called once per injectMembers call, so injecting the same instance again
    // replaces all three fields with fresh values.
    injectCloverInfo(instance, cloverInfoProvider.get());
    injectAcceptLanguage(instance, acceptLanguageProvider.get());
    injectUseAcceptLanguage(instance, useAcceptLanguageProvider.get());
  }

  public static void injectCloverInfo(CloverHeaderInterceptor instance, CloverInfo cloverInfo) {
    instance.cloverInfo = cloverInfo;
  }

  public static void injectAcceptLanguage(
      CloverHeaderInterceptor instance, AcceptLanguage acceptLanguage) {
    instance.acceptLanguage = acceptLanguage;
  }

  /**
   * A null flag stored here still makes intercept send Accept-Language, because only an explicit
   * FALSE disables it.
   */
  public static void injectUseAcceptLanguage(
      CloverHeaderInterceptor instance, Boolean useAcceptLanguage) {
    instance.useAcceptLanguage = useAcceptLanguage;
  }
}
