/*
 * Forwards download-complete broadcasts to UpdateService, but only when Platform.isClover() is
 * false. It copies the broadcast's extras, including the download id, into the new intent under
 * its own DOWNLOAD_COMPLETE action. Every other broadcast, and every broadcast when isClover() is
 * true, is only logged.
 */
package com.calvotro.engine.updater;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.Platform;

public class DownloadReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    ALog.d(this, "onReceive called action=%s", intent.getAction());

    Intent serviceIntent = new Intent(context, UpdateService.class);
    String action = intent.getAction();
    if(!Platform.isClover() && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
      // The 0 default only appears in the log line; the id itself reaches UpdateService through
      // the extras copied below.
      long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
      ALog.d(this, "onReceive action=%s, downloadId: %s", intent.getAction(), downloadId);
      serviceIntent.setAction("com.calvotro.intent.action.DOWNLOAD_COMPLETE");
      serviceIntent.putExtras(intent.getExtras());
      context.startService(serviceIntent);
    }
  }
}
