package com.calvotro.stubs.apps;

import android.os.Bundle;

import com.calvotro.ga.lib.Hit;
import com.calvotro.stubs.platform.CallProvider;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the analytics hits app (the provider at the apps' ga_authority string,
 * com.calvotro.ga), for the tests and the start run only (stubs/; not part of the app). It takes
 * the hits apps send with call("send") (extras: the hit, the app's name and version) and keeps each
 * as the measurement parameters it would send on: the hit's own, its tracking id (&tid), the app's
 * name (&an) and version (&av).
 */
public class AnalyticsHitsProvider extends CallProvider {

  public static final String AUTHORITY = "com.calvotro.ga";

  private final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();

  public static AnalyticsHitsProvider install() {
    return Robolectric.setupContentProvider(AnalyticsHitsProvider.class, AUTHORITY);
  }

  public List<Map<String, String>> hits() {
    return hits;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!"send".equals(method)) {
      throw new UnsupportedOperationException(method);
    }
    Hit<?> hit = extras.getParcelable("hit");
    if (hit == null || hit.trackingId == null) {
      throw new IllegalArgumentException("a hit needs its tracking id");
    }
    Map<String, String> params = new HashMap<>(hit.toMap());
    params.put("&tid", hit.trackingId);
    params.put("&an", extras.getString("app"));
    params.put("&av", extras.getString("version"));
    hits.add(params);
    return null;
  }
}
