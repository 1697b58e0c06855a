package com.calvotro.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvotro.sdk.util.Platform;

/**
 * Starts the station swiping service when running on a Clover Station.
 */
public class PaymentDeviceReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (Platform.isCloverStation()) {
      context.startService(new Intent(context, StationSwipingService.class));
    }
  }
}
