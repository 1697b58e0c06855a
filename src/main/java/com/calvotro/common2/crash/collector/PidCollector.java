/*
 * Records this process's id, then searches the running app processes for the entry with the same
 * pid and adds that entry's name.
 */
package com.calvotro.common2.crash.collector;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.calvotro.common2.crash.DataMap;

import java.util.List;
import java.util.Map;

/**
 * The reporting process: its id and name.
 */
public class PidCollector extends Collector {
  @Override
  public Map<String, String> collect(Context context) {
    Map<String, String> data = new DataMap();
    int pid = Process.myPid();
    data.put("PID", Integer.toString(pid));
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // This list can be null. Then, or when no entry matches, PROCESS_NAME is left out.
    List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
    if (processes != null) {
      for (ActivityManager.RunningAppProcessInfo process : processes) {
        if (process.pid == pid) {
          data.put("PROCESS_NAME", process.processName);
        }
      }
    }
    return data;
  }
}
