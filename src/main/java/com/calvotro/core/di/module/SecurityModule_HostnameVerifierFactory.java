/*
 * Dagger factory for the HostnameVerifier binding. It has no dependencies, so get() simply calls
 * SecurityModule.hostnameVerifier, which creates a new CloverHostnameVerifier each time. A null
 * result would be rejected with NullPointerException.
 */
package com.calvotro.core.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.net.ssl.HostnameVerifier;

public final class SecurityModule_HostnameVerifierFactory implements Factory<HostnameVerifier> {
  private final SecurityModule module;

  public SecurityModule_HostnameVerifierFactory(SecurityModule module) {
    this.module = module;
  }

  @Override
  public HostnameVerifier get() {
    return provideInstance(module);
  }

  public static HostnameVerifier provideInstance(SecurityModule module) {
    return proxyHostnameVerifier(module);
  }

  public static SecurityModule_HostnameVerifierFactory create(SecurityModule module) {
    return new SecurityModule_HostnameVerifierFactory(module);
  }

  public static HostnameVerifier proxyHostnameVerifier(SecurityModule instance) {
    return Preconditions.checkNotNull(instance.hostnameVerifier(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
