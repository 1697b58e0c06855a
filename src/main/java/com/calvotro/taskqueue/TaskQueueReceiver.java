/*
 * Starts every configured queue when a broadcast arrives. Boot and any other action start them
 * directly. A connectivity change starts them only when the stored state was not CONNECTED and the
 * device is connected now.
 */
package com.calvotro.taskqueue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.util.Log;

public class TaskQueueReceiver extends BroadcastReceiver {
  private static final String TAG = "taskqueue";

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "receiver action: " + (intent != null ? intent.getAction() : null));

    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      start(context);
    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
      ConnectionState state = new ConnectionState(context);
      ConnectionState.State lastState = state.get();
      Log.d(TAG, "receiver last connectivity state: " + lastState);
      boolean connected = state.isConnected();
      Log.d(TAG, "receiver connected now? " + connected);
      // The new state is stored before the comparison, so the next broadcast compares against this
      // one. Connected followed by connected starts nothing.
      state.set(connected);
      if (lastState != ConnectionState.State.CONNECTED && connected) {
        start(context);
      }
    } else {
      start(context);
    }
  }

  /**
   * Calls start on the TaskQueue that getInstance returns for each queue name given by
   * MetaDataParameters.
   */
  public static void start(Context context) {
    for (String queue : new MetaDataParameters(context).getQueues()) {
      Log.d(TAG, "receiver starting queue: " + queue);
      TaskQueue.getInstance(context, queue).start();
    }
  }

  private static boolean isProvisioned(Context context) {
    return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0;
  }
}
