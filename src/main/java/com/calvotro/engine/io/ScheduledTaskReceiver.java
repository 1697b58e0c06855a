/*
 * Turns the scheduled-task alarm, and other broadcasts delivered here, into a start of the
 * engine's scheduled task service.
 */
package com.calvotro.engine.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;

public class ScheduledTaskReceiver extends BroadcastReceiver {
  
  public static final String ALARM_ACTION = "com.calvotro.intent.action.SCHEDULED_TASK_ALARM";
  public static final String ALARM_MESSAGE = "alarm_message";

  
  @Override
  public void onReceive(Context context, Intent intent) {
    ALog.d(this, "onReceive called");
    
    // Start the task service for alarms, and for other broadcasts unless "connected" is false
    if (intent.getBooleanExtra(ScheduledTaskReceiver.ALARM_MESSAGE, false)
       || intent.getBooleanExtra("connected", true)) {
      
      // Example: an intent with no extras starts the service, because connected defaults to true.
      // Only an intent with connected=false and no alarm_message=true is dropped.
      ALog.d(this, "scheduling task service");
      Intent i = new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine");
      context.startService(i);
    }
  }
}
