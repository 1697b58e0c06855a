/*
 * Checks USB devices for companion apps and offers to install them. For one attached device, or
 * for every connected device when the intent carries none, it asks UsbPermissions for market
 * package names. It posts an install notification for each package that is not installed and whose
 * app record lists a device type matching this device. The CloverConnector used for those app
 * lookups is connected in onCreate and disconnected in onDestroy, so it lives exactly as long as
 * the worker that runs onHandleIntent. The nested Receiver starts this service when a device is
 * attached, and starts the printer discovery and status services when a recognised printer is
 * attached or detached.
 */
package com.calvotro.engine.usb;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.engine.R;
import com.calvotro.engine.printers.status.ConfiguredPrinterStatusService;
import com.calvotro.engine.providers.PrintersDiscoveryService;
import com.calvotro.engine.providers.UsbPermissions;
import com.calvotro.engine.services.ReceiptPrinterPlugins.goldenoak.Goldenoak;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.util.Platform2;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Type;
import com.calvotro.sdk.v3.apps.App;
import com.calvotro.sdk.v3.apps.DeviceType;
import com.calvotro.sdk.v3.device.Device;
import com.calvotro.sdk.v3.merchant.MerchantDevicesV2Connector;

import java.util.List;

public class UsbDeviceService extends IntentService {
  private static final String TAG = UsbDeviceService.class.getSimpleName();

  public static final String NOTIFICATION_INSTALL_APP = "install_app";

  public UsbDeviceService() {
    super(UsbDeviceService.class.getName());
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Set in onCreate and cleared in onDestroy; isDeviceTypeMatch and getAppName call it from the
   * worker thread in between.
   */
  private CloverConnector cloverConnector = null;

  @Override
  public void onCreate() {
    super.onCreate();
    cloverConnector = new CloverConnector(this, CloverAccount.getAccount(this), null);
    cloverConnector.connect();
  }

  @Override
  public void onDestroy() {
    if (cloverConnector != null) {
      cloverConnector.disconnect();
      cloverConnector = null;
    }
    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent intent) {
    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    // A start intent with no device extra, as UsbDevicesPostOobeService sends, means every
    // currently connected device is checked.
    if (usbDevice == null) {
      UsbManager um = (UsbManager) getSystemService(USB_SERVICE);
      for (UsbDevice dev : um.getDeviceList().values()) {
        checkForApp(dev);
      }
    } else {
      checkForApp(usbDevice);
    }
  }

  private static void startStatusService(Context context, Type type) {
    Intent serviceIntent = new Intent(context, ConfiguredPrinterStatusService.class);
    serviceIntent.putExtra("account", CloverAccount.getAccount(context));
    serviceIntent.putExtra("printerTypes", type);
    context.startService(serviceIntent);
  }

  private static void startDiscoverService(Context context, Type type) {
    Intent serviceIntent = new Intent(context, PrintersDiscoveryService.class);
    serviceIntent.putExtra("printerTypes", type);
    context.startService(serviceIntent);
  }

  private void checkForApp(UsbDevice usbDevice) {
    UsbPermissions perm = UsbPermissions.newInstance(this);

    for (String packageName : perm.getOpenAppMarketPackageNames(usbDevice)) {
      // The local install check runs first, so the remote app lookup in isDeviceTypeMatch is
      // skipped for packages that are already present.
      if (!isPackageInstalled(packageName) && isDeviceTypeMatch(packageName)) {
        notifyInstall(packageName);
        ALog.i(this, "Notifying install for package: %s, USB device: %s", packageName, usbDevice);
      }
    }
  }

  /**
   * getPackageInfo throws NameNotFoundException for an unknown package, so any normal return
   * counts as installed.
   */
  private boolean isPackageInstalled(String packagename) {
    PackageManager pm = getApplicationContext().getPackageManager();
    try {
      pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }

  private void notifyInstall(String packageName) {
    // The market URI differs per package, so each package gets its own PendingIntent even though
    // the request code and flags are always 0.
    Uri url = Uri.parse("market://details?id=" + packageName);

    PendingIntent pendingIntent = PendingIntent.getActivity(this,
        0, new Intent(Intent.ACTION_VIEW, url)
        .putExtra("com.calvotro.intent.extra.FORCE_INSTALL", packageName.startsWith("com.calvotro."))
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    String appName = getAppName(packageName);

    Notification notification = new Notification.Builder(this)
        .setSmallIcon(R.drawable.ic_usb_white_24dp)
        .setAutoCancel(true)
        .setWhen(0)
        .setContentTitle(getString(R.string.usb_device_notification_title, appName))
        .setContentText(getString(R.string.usb_device_notification_content, appName))
        .setStyle(new Notification.BigTextStyle().bigText(getString(
            R.string.usb_device_notification_content, appName)))
        .setContentIntent(pendingIntent)
        .build();
    notification.defaults |= Notification.DEFAULT_SOUND;
    // Tagging with the package name and id 0 means a repeat notification for the same package
    // replaces the old one, while different packages each keep their own.
    nm.notify(packageName, 0, notification);
  }

  /**
   * Returns true at the first declared device type that matches; a missing app, a null type list
   * or any exception from the lookups gives false, so no notification is posted.
   */
  private boolean isDeviceTypeMatch(String packageName) {
    try {
      App app = cloverConnector.getAppsByPackageName(packageName);
      if (app == null) {
        return false;
      }
      List<DeviceType> deviceTypes = app.getDeviceTypes();
      if (deviceTypes == null) {
        return false;
      }
      Device device = new MerchantDevicesV2Connector(this).getDevice();
      for (DeviceType deviceType : deviceTypes) {
        if (isDeviceTypeMatch(device, deviceType)) {
          return true;
        }
      }
    } catch (Exception e) {
      ALog.w(this, e, "Failure while checking device type match");
    }
    return false;
  }

  private static boolean isDeviceTypeMatch(Device device, DeviceType deviceType) {
    // An empty or "OTHER" type name matches only off Clover hardware, and this is decided before
    // the device is looked at, so it holds even when no device record exists.
    if (TextUtils.isEmpty(deviceType.getName()) || "OTHER".equals(deviceType.getName())) {
      return !Platform2.isClover();
    }
    if (device == null) {
      return false;
    }
    // Otherwise the match is exact string equality with the device's type name, e.g. "STATION"
    // matches only a device whose type name is "STATION".
    return deviceType.getName().equals(device.getDeviceTypeName());
  }

  private String getAppName(String packageName) {
    // The package name is the fallback title when the lookup fails or finds no app.
    String appName = packageName;

    try {
      App app = cloverConnector.getAppsByPackageName(packageName);
      if (app != null) {
        appName = app.getName();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return appName;
  }

  public static class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

      // Attach starts this service with the device so only that device is checked.
      if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
        ALog.i(this, "USB device attached : %s", dev);
        Intent serviceIntent = new Intent(context, UsbDeviceService.class);
        serviceIntent.putExtra(UsbManager.EXTRA_DEVICE, dev);
        context.startService(serviceIntent);
      }

      // Attach falls through into this block as well, so an attached printer both triggers the app
      // check and refreshes printer services.
      if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
        // Only devices whose vendor and product IDs match the Goldenoak printer signature, on a
        // Goldenoak-supported device, restart discovery and status for the ACORN_USB type.
        if (Goldenoak.isSupported(context) && Goldenoak.isPrinterUsbSignature(dev.getVendorId(), dev.getProductId())) {
          startDiscoverService(context, LegacyType.ACORN_USB.toType());
          startStatusService(context, LegacyType.ACORN_USB.toType());
        }
      }
    }
  }
}
