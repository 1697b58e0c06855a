package com.calvotro.engine;

/**
 * The constants Android's build writes for the app's package; LogConfig reads DEBUG from it. This
 * is a release build (EngineApplication logs "debug enabled = false").
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
