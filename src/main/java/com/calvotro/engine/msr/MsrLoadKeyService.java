/*
 * Routes an MSR key-load request to the platform's key service. On C100, all incoming extras are
 * copied into an intent for Yj1LoadKeyService, which is then started. Every other platform is only
 * logged. As an IntentService, requests are handled one at a time on a worker thread.
 */
package com.calvotro.engine.msr;

import android.app.IntentService;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.msr.yj1.Yj1LoadKeyService;
import com.calvotro.sdk.util.Platform;

public class MsrLoadKeyService extends IntentService
{
  public MsrLoadKeyService()
  {
    super(MsrLoadKeyService.class.getName());
  }

  protected void onHandleIntent(Intent i)
  {
    Platform platform = Platform.get();
    Intent msrIntent = null;
    switch (platform)
    {
      case C100:
        msrIntent = new Intent(this, Yj1LoadKeyService.class);
        msrIntent.putExtras(i.getExtras());
        startService(msrIntent);
        break;
      default:
        ALog.d(this, "unhandled platform: %s", new Object[] { platform });
    }
  }
}
