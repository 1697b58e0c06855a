/*
 * On each broadcast it receives, registers the scheduled diagnostic and starts the USB barcode
 * reader and crash config writing services.
 */
package com.calvotro.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvotro.engine.crash.WriteCrashConfigService;
import com.calvotro.engine.usb.WriteUsbBarcodeReaderService;

public class BootCompletedReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Schedule diagnostics
    DiagnosticsService.registerScheduledDiagnostic(context);

    // AppInstalledService starts the same two services, but only on Clover; these starts have no
    // platform check.
    context.startService(new Intent(context, WriteUsbBarcodeReaderService.class));
    context.startService(new Intent(context, WriteCrashConfigService.class));
  }
}
