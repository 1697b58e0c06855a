/*
 * Drives printer discovery, automatic printer assignment and status checks end to end. setUp
 * activates merchant M1 and binds the printer service with its account. Each test then installs
 * printer apps and attaches USB devices through the shadow USB manager. It triggers the engine
 * with a broadcast, a started service or a restart, and runs the services that were queued.
 * Results are read back from the discovery and status content providers and from the printer
 * service. The private helpers flatten rows into "type name", "printer_id statuses" or "type
 * category" strings, so assertions compare plain lists.
 */
package com.calvotro.engine.printers;

import static com.calvotro.engine.printer.Printing.activate;
import static com.calvotro.engine.printer.Printing.attachUsb;
import static com.calvotro.engine.printer.Printing.installPrinterApp;
import static com.calvotro.engine.printer.Printing.printer;
import static com.calvotro.engine.printer.Printing.printerService;
import static com.calvotro.engine.printer.Printing.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import com.calvotro.common.printers.status.PrinterStatusContract;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.printers.status.ConfiguredPrinterStatusService;
import com.calvotro.engine.services.ReceiptPrinterPlugins.image.EnableImagePrintService;
import com.calvotro.provider.PrintersDiscoverContract;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.IPrinterService;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.stubs.printers.PrinterAppProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Discovery of the printers each platform offers, the automatic choice of printers, and their statuses. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DiscoveryTest {

  /**
   * MAC of the printer the Figleaf app reports; it is used to find that printer's discovered row
   * and as its status key.
   */
  private static final String FIGLEAF_MAC = "00:07:80:aa:bb:cc";

  @Rule
  public final EngineRule engine = new EngineRule();

  private Account account;
  private IPrinterService printers;

  /**
   * Every test starts with an activated merchant and a printer service bound with that merchant's
   * account.
   */
  @Before
  public void setUp() throws Exception {
    account = activate(engine);
    printers = printerService(engine, account);
  }

  @Test
  public void attachedGoldenOakPrinterIsDiscoveredAndChecked() throws Exception {
    // installPrinterApp also clears the drivers' static app lookups, so each test sees only the
    // apps it installs.
    installPrinterApp(engine, PrinterAppProvider.GOLDENOAK);
    // Two printers are configured, a USB receipt printer and a network order printer, so the test
    // can show that the status check covers only the USB type.
    printers.setPrinter(printer(LegacyType.ACORN_USB, Category.RECEIPT), new ResultStatus());
    printers.setPrinter(new Printer.Builder().printer(printer(LegacyType.STAR_TSP100_ETHERNET, Category.ORDER))
        .mac("00:11:62:0a:0b:0c").ip("10.0.0.7").build(), new ResultStatus());

    // Android tells the app's receivers that the printer's cable was plugged in
    UsbDevice goldenOak = attachUsb(engine.app, "goak", 1561, 278);
    // Broadcasting the attach intent with the device as extra is what starts discovery;
    // runStartedServices then runs what it queued.
    engine.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, goldenOak));
    engine.android.runStartedServices();

    assertTrue(engine.android.servicesRun.containsAll(Arrays.asList("PrintersDiscoveryService", "ConfiguredPrinterStatusService")));
    // Only the attached device appears among the discovered printers, as ACORN_USB.
    assertEquals(Collections.singletonList("ACORN_USB Acorn USB"), discovered());
    // only the attached printer's type is checked, and the check is due again in an hour
    assertEquals(Collections.singletonList("USB OK"), statuses());
    assertTrue(statusAlarm());
  }

  @Test
  public void autoPrinterPicksFromWhatIsDiscovered() throws Exception {
    installPrinterApp(engine, PrinterAppProvider.BAYLEAF);
    // A second USB candidate, named tsp100, lets the test show which printer the automatic choice
    // prefers.
    attachUsb(engine.app, "tsp100", 0x0519, 0x0003);

    // AutoPrinterIntentService is started directly by class name, with no broadcast before it.
    engine.app.startService(new Intent().setClassName(engine.app, AutoPrinterIntentService.class.getName()));
    engine.android.runStartedServices();

    // Bayleaf comes before a Star USB printer for receipts and for orders alike
    assertEquals(Arrays.asList("BAYLEAF_USB RECEIPT", "BAYLEAF_USB ORDER"), configured());
    // The broadcasts are matched by substring of the list's text, so any PRINTER_DISCOVERED
    // broadcast among them passes.
    assertTrue(engine.android.broadcasts().toString().contains("com.calvotro.intent.action.PRINTER_DISCOVERED"));
    assertTrue(engine.android.servicesRun.contains("ConfiguredPrinterStatusService"));
    // Status is kept per printer type here: a single "USB" row.
    assertEquals(Collections.singletonList("USB OK"), statuses());
  }

  @Test
  public void theAppStartedWithAMerchantAssignsTheDiscoveredPrinter() throws Exception {
    installPrinterApp(engine, PrinterAppProvider.GOLDENOAK);
    attachUsb(engine.app, "goak", 1561, 278);

    // The restart is the only trigger: the merchant stays active and the printers are assigned
    // without any further call from the test.
    engine.restart();

    // The service is bound again so the query goes to the restarted engine.
    printers = printerService(engine, account);
    assertEquals(Arrays.asList("ACORN_USB RECEIPT", "ACORN_USB ORDER"), configured());
  }

  @Test
  public void everyPrinterAppOfTheMobileIsDiscovered() throws Exception {
    // The device identity is set to the mobile model, on which every installed printer app's
    // printers are expected to be discovered.
    ShadowBuild.setManufacturer("Clover");
    ShadowBuild.setModel("C200");
    // The Figleaf app is given a printer with a MAC and IP, which the assertions read back from
    // its discovered row.
    installPrinterApp(engine, PrinterAppProvider.FIGLEAF).printer = new Printer.Builder()
        .type(LegacyType.FIGLEAF_BT.toType()).name("Figleaf").mac(FIGLEAF_MAC).ip("10.0.0.5").build();
    installPrinterApp(engine, PrinterAppProvider.SEIKO_MINI);
    installPrinterApp(engine, PrinterAppProvider.BAYLEAF);
    attachUsb(engine.app, "tsp100", 0x0519, 0x0003);

    // the image printers are switched on, which (off prod) has the printers discovered again
    engine.app.startService(new Intent("enable").setClassName(engine.app,
        EnableImagePrintService.class.getName()));
    // Enabling image printing is what brings the two IMAGE rows and the rediscovery asserted
    // below.
    engine.android.runStartedServices();

    assertTrue(engine.android.servicesRun.contains("PrintersDiscoveryService"));
    List<String> found = discovered();
    // Sorted because only the set of discovered printers is checked, not the order they were found
    // in.
    Collections.sort(found);
    assertEquals(Arrays.asList("BAYLEAF_USB Bayleaf USB", "FIGLEAF_BT Figleaf", "IMAGE_384 Image 384", "IMAGE_576 Image 576",
        "SEIKO_MINI_USB Seiko Mini USB", "STAR_TSP100_USB Star TSP100 USB"), found);
    // each one is also found by its row's URI
    List<String> figleaf = rows(engine.app.getContentResolver().query(PrintersDiscoverContract.PrintersDiscover.CONTENT_URI, null,
        "mac=?", new String[] {FIGLEAF_MAC}, null), "_id");
    // Appending that _id to the content URI queries the single row, whose type, MAC and IP must
    // match what the app reported.
    assertEquals(Collections.singletonList("FIGLEAF_BT " + FIGLEAF_MAC + " 10.0.0.5"), rows(engine.app.getContentResolver().query(
        Uri.withAppendedPath(PrintersDiscoverContract.PrintersDiscover.CONTENT_URI, figleaf.get(0)), null, null, null, null),
        "type", "mac", "ip"));

    // switched off, they are gone from what was discovered
    engine.app.startService(new Intent("disable").setClassName(engine.app,
        EnableImagePrintService.class.getName()));
    engine.android.runStartedServices();
    // The discovered list doubles as the failure message, so a remaining IMAGE row is shown if the
    // check fails.
    assertTrue(discovered().toString(), !discovered().toString().contains("IMAGE"));
  }

  @Test
  public void imagePrintersStayOffOnProd() {
    // The prod target is written to secure settings and the cached config is cleared so the engine
    // reads it; the finally block restores both for later tests.
    Settings.Secure.putString(engine.app.getContentResolver(), "clover_target", "prod");
    CloverConfig.clearInstance();
    try {
      engine.app.startService(new Intent("enable").setClassName(engine.app, EnableImagePrintService.class.getName()));
      engine.android.runStartedServices();

      // On prod the enable request neither starts rediscovery nor sets the enabled flag.
      assertTrue(!engine.android.servicesRun.contains("PrintersDiscoveryService"));
      assertTrue(!EnableImagePrintService.isEnabled(engine.app));
    } finally {
      Settings.Secure.putString(engine.app.getContentResolver(), "clover_target", null);
      CloverConfig.clearInstance();
    }
  }

  @Test
  public void rediscoveredNetworkPrinterMovesToItsNewAddress() throws Exception {
    ShadowBuild.setManufacturer("Clover");
    ShadowBuild.setModel("C200");
    installPrinterApp(engine, PrinterAppProvider.FIGLEAF).printer = new Printer.Builder()
        .type(LegacyType.FIGLEAF_BT.toType()).name("Figleaf").mac(FIGLEAF_MAC).ip("10.0.0.9").build();
    Printer figleaf = printers.setPrinter(new Printer.Builder().type(LegacyType.FIGLEAF_BT.toType()).name("Figleaf")
        .mac(FIGLEAF_MAC).ip("10.0.0.5").category(Category.RECEIPT).build(), new ResultStatus());

    // An explicit broadcast to CoalescePrintersReceiver starts the coalescing, which runs in the
    // services drained next.
    engine.app.sendBroadcast(new Intent().setClassName(engine.app, CoalescePrintersReceiver.class.getName()));
    engine.android.runStartedServices();

    // The configured printer, looked up by its uuid, now has the address the app reported.
    assertEquals("10.0.0.9", printers.getPrinterById(figleaf.uuid, new ResultStatus()).ip);
    // its queue restarts and its status is checked
    assertTrue(engine.android.servicesRun.containsAll(Arrays.asList("CoalescePrintersService", "NotifyService",
        "com.calvotro.engine.services.ReceiptPrinterPlugins.figleaf.Figleaf", "ConfiguredPrinterStatusService")));
    // The status row for this printer is keyed by its MAC.
    assertEquals(Collections.singletonList(FIGLEAF_MAC + " OK"), statuses());

    // within two minutes a second run does nothing
    printers.setPrinter(new Printer.Builder().printer(figleaf).ip("10.0.0.5").build(), new ResultStatus());
    engine.app.sendBroadcast(new Intent().setClassName(engine.app, CoalescePrintersReceiver.class.getName()));
    engine.android.runStartedServices();
    assertEquals("10.0.0.5", printers.getPrinterById(figleaf.uuid, new ResultStatus()).ip);
  }

  /**
   * Discovered rows ordered by _id, each flattened to "type name".
   */
  private List<String> discovered() {
    return rows(engine.app.getContentResolver().query(PrintersDiscoverContract.PrintersDiscover.CONTENT_URI, null, null, null, "_id"),
        "type", "name");
  }

  /**
   * One "printer_id statuses" string per status row, ordered by _id.
   */
  private List<String> statuses() {
    return rows(engine.app.getContentResolver().query(PrinterStatusContract.PrinterStatus.CONTENT_URI, null, null, null, "_id"),
        "printer_id", "statuses");
  }

  /**
   * The configured printers as "type category", in the order the service returns them.
   */
  private List<String> configured() throws Exception {
    List<String> list = new ArrayList<>();
    for (Printer p : printers.getPrinters(new ResultStatus())) {
      list.add(p.type + " " + p.category);
    }
    return list;
  }

  /**
   * Returns on the first alarm whose saved intent targets ConfiguredPrinterStatusService, so any
   * later matching alarm is ignored. It is true when that alarm is due more than 3,540,000 ms and
   * at most 3,600,000 ms from now; for example, an alarm set one hour ahead gives due = 3,600,000,
   * which passes. Alarms without a component are skipped.
   */
  private boolean statusAlarm() {
    ShadowAlarmManager alarms = shadowOf((AlarmManager) engine.app.getSystemService(Context.ALARM_SERVICE));
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ConfiguredPrinterStatusService.class.getName())) {
        long due = alarm.triggerAtTime - SystemClock.elapsedRealtime();
        return due > 59 * 60 * 1000 && due <= 60 * 60 * 1000;
      }
    }
    return false;
  }
}
