/*
 * Fills an ActivityManager.MemoryInfo for system-wide figures and reads Runtime for this process's
 * heap. Every value is stored as decimal text.
 */
package com.calvotro.common2.crash.collector;

import android.app.ActivityManager;
import android.content.Context;

import com.calvotro.common2.crash.DataMap;

import java.util.Map;

/**
 * Memory of the device (available, total, low) and of this process's Java heap, in bytes.
 */
public class MemoryCollector extends Collector {
  @Override
  public Map<String, String> collect(Context context) {
    Map<String, String> data = new DataMap();
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    // getMemoryInfo writes into the object passed in, so the fields read below are set only after
    // this call.
    am.getMemoryInfo(info);
    data.put("MEMORY_AVAILABLE", Long.toString(info.availMem));
    data.put("MEMORY_TOTAL", Long.toString(info.totalMem));
    data.put("MEMORY_LOW", Boolean.toString(info.lowMemory));
    Runtime runtime = Runtime.getRuntime();
    // maxMemory is the heap's upper limit, totalMemory is what is reserved now, and freeMemory is
    // the unused part of that. Used heap is therefore HEAP_TOTAL minus HEAP_FREE.
    data.put("HEAP_MAX", Long.toString(runtime.maxMemory()));
    data.put("HEAP_TOTAL", Long.toString(runtime.totalMemory()));
    data.put("HEAP_FREE", Long.toString(runtime.freeMemory()));
    return data;
  }
}
