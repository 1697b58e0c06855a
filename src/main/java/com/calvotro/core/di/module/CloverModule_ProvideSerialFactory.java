/*
 * Adapts CloverModule.provideSerial to a Factory. Each get() reads the serial anew through
 * provideInstance and the proxy, and unlike the NetworkModule adapters it passes a null serial
 * through unchecked.
 */
package com.calvotro.core.di.module;

import dagger.internal.Factory;

public final class CloverModule_ProvideSerialFactory implements Factory<String> {
  private final CloverModule module;

  public CloverModule_ProvideSerialFactory(CloverModule module) {
    this.module = module;
  }

  @Override
  public String get() {
    return provideInstance(module);
  }

  public static String provideInstance(CloverModule module) {
    return proxyProvideSerial(module);
  }

  public static CloverModule_ProvideSerialFactory create(CloverModule module) {
    return new CloverModule_ProvideSerialFactory(module);
  }

  public static String proxyProvideSerial(CloverModule instance) {
    return instance.provideSerial();
  }
}
