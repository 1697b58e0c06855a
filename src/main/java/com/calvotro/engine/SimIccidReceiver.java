package com.calvotro.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvotro.sdk.util.Platform2;

/**
 * Starts the ICCID report only on devices that support mobile data; other devices do nothing.
 */
public class SimIccidReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(final Context context, final Intent intent) {
    if (Platform2.supportsFeature(context, Platform2.Feature.MOBILE_DATA)) {
      // If this is not a mobile device, doesn't need to collect the device hardware id.
      context.startService(new Intent(context, SimIccidService.class));
    }
  }
}
