/*
 * Dagger members injector that fills the context field of an existing AcceptLanguage, taking the
 * value from the provider at each injectMembers call.
 */
package com.calvotro.core;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("javadoc")
public final class AcceptLanguage_MembersInjector implements MembersInjector<AcceptLanguage> {
  private final Provider<Context> contextProvider;

  public AcceptLanguage_MembersInjector(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static MembersInjector<AcceptLanguage> create(Provider<Context> contextProvider) {
    return new AcceptLanguage_MembersInjector(contextProvider);
  }

  @Override
  public void injectMembers(AcceptLanguage instance) {
    injectContext(instance, contextProvider.get());
  }

  /**
   * Writes the field directly rather than through a setter, so AcceptLanguage.context must stay
   * visible within this package.
   */
  public static void injectContext(AcceptLanguage instance, Context context) {
    instance.context = context;
  }
}
