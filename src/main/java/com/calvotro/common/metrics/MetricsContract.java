package com.calvotro.common.metrics;

import android.net.Uri;

/**
 * Contract of the metrics app's provider (package com.calvotro.metrics). Rows have a point name, a
 * value and tags (a JSON array): counters are set by insert and added to by update; each timer row is
 * one recorded duration.
 */
public final class MetricsContract {
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.metrics");

  public interface MetricColumns {
    String NAME = "name";
    String VALUE = "value";
    String TAGS = "tags";
  }

  public static final class Counter implements MetricColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "counters");
  }

  public static final class Timer implements MetricColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "timers");
  }
}
