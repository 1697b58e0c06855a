/*
 * Dagger factory for AcceptLanguage: each get() creates a new instance and sets its context from
 * the provider through AcceptLanguage_MembersInjector.
 */
package com.calvotro.core;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings("javadoc")
public final class AcceptLanguage_Factory implements Factory<AcceptLanguage> {
  private final Provider<Context> contextProvider;

  public AcceptLanguage_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AcceptLanguage get() {
    return provideInstance(contextProvider);
  }

  public static AcceptLanguage provideInstance(Provider<Context> contextProvider) {
    AcceptLanguage instance = new AcceptLanguage();
    // The provider is queried on every call, so each instance gets whatever context it supplies at
    // that moment.
    AcceptLanguage_MembersInjector.injectContext(instance, contextProvider.get());
    return instance;
  }

  public static AcceptLanguage_Factory create(Provider<Context> contextProvider) {
    return new AcceptLanguage_Factory(contextProvider);
  }

  /**
   * Unlike provideInstance, this leaves the context field unset.
   */
  public static AcceptLanguage newAcceptLanguage() {
    return new AcceptLanguage();
  }
}
