/*
 * Starts Yj1MsrService for each incoming intent when Platform.get() reports C100; on any other
 * platform the intent is ignored and nothing is started.
 */
package com.calvotro.engine.msr;

import android.app.IntentService;
import android.content.Intent;

import com.calvotro.engine.msr.yj1.Yj1MsrService;
import com.calvotro.sdk.util.Platform;

public class MsrService extends IntentService {
  public MsrService() {
    super(MsrService.class.getName());
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    switch (Platform.get()) {
      case C100:
        startService(new Intent(this, Yj1MsrService.class));
        break;

      default:
        break;
    }
  }

}
