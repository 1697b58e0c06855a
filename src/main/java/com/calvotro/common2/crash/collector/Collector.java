package com.calvotro.common2.crash.collector;

import android.content.Context;

import java.util.Map;

/**
 * Gathers one kind of data for a crash report, as named values (keys in upper case).
 */
public abstract class Collector {
  public abstract Map<String, String> collect(Context context);
}
