package com.calvotro.common2.crash.collector;

import android.content.Context;
import android.os.SystemClock;

import com.calvotro.common2.crash.DataMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * When the report was made: wall clock (millis and ISO 8601 in the device's zone) and time since boot.
 */
public class TimeCollector extends Collector {
  @Override
  public Map<String, String> collect(Context context) {
    Map<String, String> data = new DataMap();
    long now = System.currentTimeMillis();
    data.put("TIME", Long.toString(now));
    data.put("TIME_STRING", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(now)));
    data.put("TIME_ZONE", TimeZone.getDefault().getID());
    data.put("UPTIME", Long.toString(SystemClock.elapsedRealtime()));
    return data;
  }
}
