package com.calvotro.engine.msr.yj1;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.calvotro.common.analytics.ALog;

/**
 * Keeps the C100's stripe reader listened to: while it runs, the card data the platform
 * broadcasts for each swipe goes to Yj1MsrReceiver, which hands it to Yj1MsrWorkerService.
 */
public class Yj1MsrService extends Service {

  /** The platform's broadcast of one swipe's card data (extras as Yj1BroadcastData reads). */
  public static final String ACTION_CARD_DATA = "com.calvotro.intent.action.MSR_CARD_DATA";

  private Yj1MsrReceiver receiver;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (receiver == null) {
      ALog.i(this, "listening for %s", ACTION_CARD_DATA);
      receiver = new Yj1MsrReceiver();
      registerReceiver(receiver, new IntentFilter(ACTION_CARD_DATA));
    }
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    if (receiver != null) {
      unregisterReceiver(receiver);
      receiver = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
