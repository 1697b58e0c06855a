/*
 * Names the calling thread, then dumps every thread returned by Thread.getAllStackTraces. Each
 * thread gets a quoted name-and-state line followed by its indented frames.
 */
package com.calvotro.common2.crash.collector;

import android.content.Context;

import com.calvotro.common2.crash.DataMap;

import java.util.Map;

/**
 * The reporting thread, and every live thread of the process with its stack.
 */
public class ThreadCollector extends Collector {
  @Override
  public Map<String, String> collect(Context context) {
    Map<String, String> data = new DataMap();
    data.put("THREAD", Thread.currentThread().getName());
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      Thread t = entry.getKey();
      // A block reads like "main" RUNNABLE followed by one "    at" line per frame. A thread with
      // no frames gives only its header line.
      sb.append('"').append(t.getName()).append("\" ").append(t.getState()).append('\n');
      for (StackTraceElement e : entry.getValue()) {
        sb.append("    at ").append(e).append('\n');
      }
    }
    data.put("THREADS", sb.toString());
    return data;
  }
}
