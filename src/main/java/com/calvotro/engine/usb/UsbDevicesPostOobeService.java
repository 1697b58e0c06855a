/*
 * Waits on a worker thread until the device reports that it is provisioned, for at most five
 * minutes. Once provisioned, it starts UsbDeviceService with no device extra, which makes that
 * service check every connected USB device. A ContentObserver on the global DEVICE_PROVISIONED
 * setting wakes the waiting thread by notifying on its own monitor.
 */
package com.calvotro.engine.usb;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.RomUtils;

import java.util.concurrent.TimeUnit;

public class UsbDevicesPostOobeService extends IntentService {

  private static final Handler handler = new Handler();

  public UsbDevicesPostOobeService() {
    super(UsbDevicesPostOobeService.class.getName());
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  @Override
  protected void onHandleIntent(Intent intent) {
    final ContentObserver obs = new ContentObserver(handler) {
      @Override public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        boolean provisioned = RomUtils.isProvisioned(UsbDevicesPostOobeService.this);
        ALog.i(this, "provisioned? %b", provisioned);
        if (provisioned) {
          // Inside the anonymous class, this is obs, the same object the worker thread waits on,
          // so notifyAll wakes that wait.
          synchronized (this) {
            notifyAll();
          }
        }
      }
    };
    ALog.i(this, "registering for device provisioned");
    getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED), false, obs);
    try {
      if (!RomUtils.isProvisioned(this)) {
        ALog.i(this, "NOT provisioned, waiting ...");
        synchronized (obs) {
          try {
            // The wait ends on a notify, on the five-minute timeout or on an interrupt; interrupts
            // are swallowed and treated like a timeout.
            obs.wait(TimeUnit.MINUTES.toMillis(5));
          } catch (InterruptedException e) {
            // ignore
          }
        }
        ALog.i(this, "done waiting");
      } else {
        ALog.i(this, "already provisioned, not waiting");
      }
      // The state is re-read because the wait may have ended on a timeout, and only a confirmed
      // provisioned state starts the USB service.
      if (RomUtils.isProvisioned(this)) {
        ALog.i(this, "provisioned, starting USB devices service");
        startService(new Intent(this, UsbDeviceService.class));
      } else {
        ALog.w(this, "still NOT provisioned, aborting");
      }
    } finally {
      // Unregistering in finally keeps the observer from outliving this intent even if starting
      // the service throws.
      getContentResolver().unregisterContentObserver(obs);
    }
  }
}
