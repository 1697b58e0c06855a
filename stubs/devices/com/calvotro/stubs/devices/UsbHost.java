package com.calvotro.stubs.devices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for the device's USB host (stubs/devices, for the tests only; not part of the app): Robolectric's
 * UsbManager shadow (a test class names it in {@code @Config(shadows = UsbHost.class)}) with the devices a test
 * plugs in. attach() lists a device and broadcasts USB_DEVICE_ATTACHED as Android does, detach() takes it away
 * with USB_DEVICE_DETACHED; openDevice gives the device's own connection where it has one (a stand-in reader's),
 * else Robolectric's; requestPermission plays the user, who grants it in the dialog, and answers through the
 * caller's PendingIntent a moment later, as the dialog does.
 */
@Implements(UsbManager.class)
public class UsbHost extends ShadowUsbManager {

  private static final Map<String, Supplier<UsbDeviceConnection>> connections = new ConcurrentHashMap<>();

  /** Plugs device in: the app may use it at once if permitted, else it must ask; opener (or null) opens it. */
  public static void attach(Context context, UsbDevice device, Supplier<UsbDeviceConnection> opener, boolean permitted) {
    if (opener != null) {
      connections.put(device.getDeviceName(), opener);
    }
    host(context).addOrUpdateUsbDevice(device, permitted);
    context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  public static void detach(Context context, UsbDevice device) {
    host(context).removeUsbDevice(device);
    connections.remove(device.getDeviceName());
    context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
  }

  private static UsbHost host(Context context) {
    return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
  }

  @Implementation
  @Override
  protected UsbDeviceConnection openDevice(UsbDevice device) {
    Supplier<UsbDeviceConnection> opener = connections.get(device.getDeviceName());
    return opener != null ? opener.get() : super.openDevice(device);
  }

  @Implementation
  protected void requestPermission(final UsbDevice device, final PendingIntent pi) {
    grantPermission(device);
    new Thread(() -> {
      try {
        Thread.sleep(50);
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
      } catch (InterruptedException | PendingIntent.CanceledException e) {
        throw new IllegalStateException(e);
      }
    }, "usb permission dialog").start();
  }
}
