package com.calvotro.engine;

/**
 * The constants Android's build writes for the app's package; LogConfig reads DEBUG from it. This
 * is the debug build the tests run (LogConfig's default, EngineApplication logs "debug enabled = true").
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
}
