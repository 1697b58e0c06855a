/*
 * Hands DropBox data to DropBoxReporter.processDropBox on the IntentService worker thread. The run
 * is skipped and only logged when Utils reports no network connection.
 */
package com.calvotro.engine;

import android.app.IntentService;
import android.content.Intent;
import android.os.Process;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.Utils;
import com.calvotro.engine.anr.DropBoxReporter;

public class DropBoxReporterService extends IntentService {

  public DropBoxReporterService() {
    super(DropBoxReporterService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (!Utils.isNetworkConnected(this)) {
      ALog.d(this, "Device has no network connection, unable to process DropBox data");
      return;
    }

    // Lowers only this worker thread to background priority before the processing work starts.
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

    DropBoxReporter db = new DropBoxReporter(this);
    db.processDropBox();
  }
}
