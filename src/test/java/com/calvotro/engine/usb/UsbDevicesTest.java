/*
 * Tests how the engine handles USB devices. It activates merchant M1 and syncs its app listing. It
 * then attaches and detaches devices through the UsbHost shadow and checks notifications, services
 * run, the USB permission provider's answers, and what boot gives the platform. merchantWithApps()
 * must run before an attached device can be matched to the listed app. scanAfterSetup attaches
 * first, to show that nothing is offered until the device counts as provisioned and a scan runs.
 */
package com.calvotro.engine.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.calvotro.engine.EngineRule;
import com.calvotro.engine.services.ReceiptPrinterPlugins.goldenoak.Goldenoak;
import com.calvotro.stubs.devices.UsbHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * USB devices: the app offered for an attached device, the Goldenoak printer refreshed, the
 * scan after setup, the USB permission whitelist, the barcode readers' ids handed to the platform. Merchant M1
 * lists the app com.example.scale for the device 0x1234:0x0001.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = UsbHost.class)
public class UsbDevicesTest {

  /**
   * The package listed in M1's app entry for the device.
   */
  private static final String SCALE = "com.example.scale";

  @Rule
  public final EngineRule engine = new EngineRule();

  /** Activates M1 and runs its app market sync, as the sync manager does. */
  private Account merchantWithApps() {
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\"}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Olga\",\"email\":\"olga@shop.test\","
        + "\"isOwner\":true,\"role\":\"ADMIN\"}");
    // vendorId 4660 and productId 1 are 0x1234 and 0x0001 in decimal, the ids the tests attach.
    // openAppMarketIfNotInstalled is true, and the package is not installed here.
    engine.server.put("/v3/merchants/M1/apps", ("{'id':'APP1','name':'Scale Link','packageName':'" + SCALE + "',"
        + "'developer':{'id':'D1'},'approvalStatus':'APPROVED','paidAppHasTrial':false,"
        + "'deviceTypes':{'elements':[{'name':'OTHER'}]},'usbDevices':{'elements':[{'packageName':'" + SCALE + "',"
        + "'vendorId':4660,'productId':1,'openAppMarketIfNotInstalled':true}]}}").replace('\'', '"'));
    engine.server.addActivationCode("4711", "M1");
    Bundle result = engine.activate("4711");
    Account account = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
    // Finishes activation work before the apps sync is requested, then runs that sync.
    engine.android.play();
    ContentResolver.requestSync(account, "com.calvotro.apps_v3", new Bundle());
    engine.android.play();
    // the app's own connectors bind the merchant's service as Android would
    engine.android.answerBinds(new Intent("com.calvotro.common.intent.action.CLOVER_SERVICE")
        .setPackage(engine.app.getPackageName()).putExtra("clover.intent.extra.ACCOUNT", account));
    return account;
  }

  /**
   * Builds a device with only name, vendor id, product id and version "1.00" set. Its serial
   * reader returns a null serial.
   */
  private static UsbDevice device(String name, int vendorId, int productId) {
    return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.00", new UsbConfiguration[0],
        null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
          @Override
          public String getSerial(String packageName) {
            return null;
          }
        });
  }

  @Test
  public void attachedDevices() {
    merchantWithApps();
    // The listed device is attached, so the notification, tagged with the package and id 0, offers
    // the market page. The FORCE_INSTALL extra is present and false, since the default true would
    // otherwise be read.
    UsbHost.attach(engine.app, device("/dev/bus/usb/001/005", 0x1234, 0x0001), null, false);
    engine.android.play();
    NotificationManager notifications = (NotificationManager) engine.app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification offer = engine.android.await(() -> shadowOf(notifications).getNotification(SCALE, 0));
    assertEquals("Scale Link: USB device", shadowOf(offer).getContentTitle().toString());
    Intent market = shadowOf(offer.contentIntent).getSavedIntent();
    assertEquals(Uri.parse("market://details?id=" + SCALE), market.getData());
    assertFalse(market.getBooleanExtra("com.calvotro.intent.extra.FORCE_INSTALL", true));

    // the Goldenoak printer (its app installed) plugged in and out: its discovery and status refreshed each time
    ProviderInfo printerApp = new ProviderInfo();
    printerApp.packageName = "com.calvotro.android.seiko_goldenoak";
    printerApp.name = printerApp.packageName + ".PrinterProvider";
    printerApp.authority = Goldenoak.AUTHORITY;
    shadowOf(engine.app.getPackageManager()).addOrUpdateProvider(printerApp);
    ReflectionHelpers.setStaticField(Goldenoak.class, "supported", null);
    UsbDevice printer = device("/dev/bus/usb/001/006", 1561, 278);
    UsbHost.attach(engine.app, printer, null, true);
    engine.android.play();
    UsbHost.detach(engine.app, printer);
    engine.android.play();
    // One attach and one detach each run discovery and the status service once, giving two of
    // each.
    assertEquals(2, Collections.frequency(engine.android.servicesRun, "PrintersDiscoveryService"));
    assertEquals(2, Collections.frequency(engine.android.servicesRun, "ConfiguredPrinterStatusService"));

    // the platform asks whether an app may use a device: the engine's apps and the apps listed for it may
    assertTrue(mayUse("com.calvotro.pos", 10201, 0x1234, 0x0001));
    assertTrue(mayUse(SCALE, 10202, 0x1234, 0x0001));
    assertFalse(mayUse(SCALE, 10202, 0x1234, 0x0002));
    assertFalse(mayUse("com.example.other", 10203, 0x1234, 0x0001));
    Bundle request = new Bundle();
    request.putString("package", "com.example.other");
    request.putParcelable("device", printer);
    // requestPermission answers true here for an unlisted package with the printer device.
    assertTrue(engine.app.getContentResolver().call(Uri.parse("content://com.calvotro.usbpermission"), "requestPermission",
        null, request).getBoolean(Intent.EXTRA_RETURN_RESULT));
    try {
      // An empty method name throws UnsupportedOperationException.
      engine.app.getContentResolver().call(Uri.parse("content://com.calvotro.usbpermission"), "", null, request);
      fail("a call without a method");
    } catch (UnsupportedOperationException expected) {
    }
  }

  @Test
  public void scanAfterSetup() {
    // plugged in while the device is set up, before the merchant's apps are known: nothing to offer yet
    UsbHost.attach(engine.app, device("/dev/bus/usb/001/005", 0x1234, 0x0001), null, false);
    engine.android.play();
    merchantWithApps();
    NotificationManager notifications = (NotificationManager) engine.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The apps sync alone does not offer the earlier device.
    assertNull(shadowOf(notifications).getNotification(SCALE, 0));
    // With DEVICE_PROVISIONED at 0, the post-setup activity finishes at once with RESULT_OK, and
    // the services it starts still offer nothing.
    Settings.Global.putInt(engine.app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);
    Activity setup = Robolectric.buildActivity(UsbDevicesPostOobeActivity.class).setup().get();
    assertTrue(setup.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    engine.android.runStartedServices();
    assertNull(shadowOf(notifications).getNotification(SCALE, 0));
    // set up: the scan finds the device and offers its app
    Settings.Global.putInt(engine.app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
    assertNotNull(engine.android.await(() -> {
      engine.android.runStartedServices();
      return shadowOf(notifications).getNotification(SCALE, 0);
    }));

    // at boot the barcode readers' USB ids go to the platform
    ShadowBuild.setDevice("goldenoak");
    engine.android.boot();
    assertNotNull(engine.platform.calls().toString(), engine.platform.barcodereaderUsbIds);
  }

  /** The USB permission provider's answer for the app packageName (of uid) and the device vendorId:productId. */
  private boolean mayUse(String packageName, int uid, int vendorId, int productId) {
    // Installs the package under the uid and maps the uid to it. It then asks hasPermission with
    // the uid and a fresh device of these ids, and returns the provider's boolean result.
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.uid = uid;
    shadowOf(engine.app.getPackageManager()).installPackage(info);
    shadowOf(engine.app.getPackageManager()).setPackagesForUid(uid, packageName);
    Bundle extras = new Bundle();
    extras.putInt(Intent.EXTRA_UID, uid);
    extras.putParcelable("device", device("/dev/bus/usb/001/007", vendorId, productId));
    return engine.app.getContentResolver().call(Uri.parse("content://com.calvotro.usbpermission"), "hasPermission", null,
        extras).getBoolean(Intent.EXTRA_RETURN_RESULT);
  }
}
