package com.calvotro.engine;

import android.app.IntentService;
import android.content.Intent;

import com.calvotro.engine.crash.WriteCrashConfigService;
import com.calvotro.engine.usb.WriteUsbBarcodeReaderService;
import com.calvotro.sdk.util.Platform2;

/**
 * On Clover devices, starts the services that write the USB barcode reader and crash configs.
 */
public class AppInstalledService extends IntentService {
  public AppInstalledService() {
    super(AppInstalledService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Off Clover devices nothing is started and the intent is ignored.
    if (Platform2.isClover()) {
      // The two services are started independently and their order is not relied on.
      startService(new Intent(this, WriteUsbBarcodeReaderService.class));
      startService(new Intent(this, WriteCrashConfigService.class));
    }
  }
}
