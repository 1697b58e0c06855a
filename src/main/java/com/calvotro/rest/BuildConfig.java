package com.calvotro.rest;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
