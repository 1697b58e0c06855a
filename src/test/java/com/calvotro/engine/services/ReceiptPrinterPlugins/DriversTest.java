package com.calvotro.engine.services.ReceiptPrinterPlugins;

import static com.calvotro.engine.printer.Printing.activate;
import static com.calvotro.engine.printer.Printing.attachUsb;
import static com.calvotro.engine.printer.Printing.installPrinterApp;
import static com.calvotro.engine.printer.Printing.job;
import static com.calvotro.engine.printer.Printing.lines;
import static com.calvotro.engine.printer.Printing.printer;
import static com.calvotro.engine.printer.Printing.printerService;
import static com.calvotro.engine.printer.Printing.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.calvotro.engine.EngineRule;
import com.calvotro.engine.services.ReceiptPrinterPlugins.seiko.SeikoPackageReceiver;
import com.calvotro.provider.PrintJobsContract;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.IPrinterService;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;
import com.calvotro.sdk.v1.printer.job.TestFiscalPrintJob;
import com.calvotro.sdk.v1.printer.job.TextPrintJob;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.stubs.printers.PrinterAppProvider;
import com.calvotro.stubs.printers.UsbDeviceStandIn;
import com.starmicronics.stario.StarIOPort;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The printer drivers, each printing through its device: the printer apps' providers, StarIO, the fiscal app. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbDeviceStandIn.class)
public class DriversTest {

  /**
   * JUnit builds a fresh test instance per test, so each test gets its own engine: the app, the
   * simulated Android runner (services, alarms, await), and the helpers the printing functions
   * take.
   */
  @Rule
  public final EngineRule engine = new EngineRule();

  /**
   * Both fields are set in setUp before every test, for the activated account and the printer
   * service bound for it.
   */
  private Account account;
  private IPrinterService printers;

  @Before
  public void setUp() throws Exception {
    // UsbDeviceStandIn keeps its record in static fields (sent bytes, the closed list) that
    // outlive a test instance, so it is cleared before the engine starts using devices.
    UsbDeviceStandIn.reset();
    account = activate(engine);
    printers = printerService(engine, account);
  }

  /**
   * Returns one "state status" string per print job, ordered by _id so index 0 is the first job
   * submitted; a failed first job reads "3 ERROR", and a printed one with no status reads "2
   * null".
   */
  private List<String> jobStates() {
    return rows(engine.app.getContentResolver().query(PrintJobsContract.PrintJob.contentUriWithAccount(account),
        null, null, null, "_id"), "state", "status");
  }

  /**
   * Carries only the package name, which is what the shadow package manager needs to install the
   * package.
   */
  private static PackageInfo packageInfo(String name) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    return info;
  }

  @Test
  public void eachDriverPrintsThroughItsPrinter() throws Exception {
    // Insertion-ordered maps, so the widths gathered below come out in the same order as the
    // expected list.
    Map<String, PrinterAppProvider> apps = new LinkedHashMap<>();
    Map<String, Printer> set = new LinkedHashMap<>();
    // Each row pairs a printer app's provider name with the legacy printer type whose driver
    // prints through that app; the Object[][] rows need the casts below.
    for (Object[] app : new Object[][] {{PrinterAppProvider.BAYLEAF, LegacyType.BAYLEAF_USB},
        {PrinterAppProvider.GOLDENOAK, LegacyType.ACORN_USB}, {PrinterAppProvider.SEIKO_MINI, LegacyType.SEIKO_MINI_USB},
        {PrinterAppProvider.FIGLEAF, LegacyType.FIGLEAF_BT}, {PrinterAppProvider.SEIKO_REMOTE, LegacyType.SEIKO_REMOTE}}) {
      apps.put((String) app[0], installPrinterApp(engine, (String) app[0]));
      set.put((String) app[0], printers.setPrinter(printer((LegacyType) app[1], Category.RECEIPT), new ResultStatus()));
    }
    // The key matches the port name under which StarIOPort records the bytes for this network
    // printer; it is checked at the end.
    set.put("TCP:10.0.0.7", printers.setPrinter(new Printer.Builder().printer(printer(LegacyType.STAR_TSP100_ETHERNET, Category.RECEIPT))
        .mac("00:11:62:0a:0b:0c").ip("10.0.0.7").build(), new ResultStatus()));
    // A USB device is attached before the USB printer is registered and printed to, and that
    // printer's bytes are recorded under the port "USB:".
    attachUsb(engine.app, "tsp100", 0x0519, 0x0003);
    set.put("USB:", printers.setPrinter(printer(LegacyType.STAR_TSP100_USB, Category.RECEIPT), new ResultStatus()));

    // Running the started services after each submission processes that job before the next one is
    // queued.
    for (Printer printer : set.values()) {
      job(TextPrintJob.CREATOR, lines("Hello", "World")).print(engine.app, account, printer);
      engine.android.runStartedServices();
    }

    // Five app printers plus two StarIO printers make seven jobs, all expected to reach state 2.
    assertEquals(Arrays.asList("2", "2", "2", "2", "2", "2", "2"), rows(engine.app.getContentResolver().query(
        PrintJobsContract.PrintJob.contentUriWithAccount(account), null, null, null, "_id"), "state"));
    // Each captured page is a PNG, and its decoded width shows the paper width that driver
    // rendered for. Five entries are expected, so each app received exactly one page.
    List<String> widths = new ArrayList<>();
    for (Map.Entry<String, PrinterAppProvider> app : apps.entrySet()) {
      for (byte[] page : app.getValue().pages) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(page, 0, page.length);
        widths.add(app.getKey() + " " + bitmap.getWidth());
      }
    }
    // The widths are 384 for most apps, 585 for GOLDENOAK and 576 for SEIKO_REMOTE.
    assertEquals(Arrays.asList(PrinterAppProvider.BAYLEAF + " 384", PrinterAppProvider.GOLDENOAK + " 585",
        PrinterAppProvider.SEIKO_MINI + " 384", PrinterAppProvider.FIGLEAF + " 384", PrinterAppProvider.SEIKO_REMOTE + " 576"), widths);
    // the Star printers get the page as a raster image (Star line mode: ESC * r A ... ESC * r B)
    for (String port : new String[] {"TCP:10.0.0.7", "USB:"}) {
      // ISO-8859-1 maps every byte to one char, so the escape sequences survive intact for
      // contains().
      String sent = new String(StarIOPort.sentBytes(port), StandardCharsets.ISO_8859_1);
      assertTrue(port, sent.contains("\u001b*rA") && sent.contains("\u001b*rB"));
    }
  }

  @Test
  public void stationPrinterPrintsThroughItsUsbBoard() throws Exception {
    ShadowBuild.setManufacturer("Clover");
    ShadowBuild.setModel("C100");
    attachUsb(engine.app, "seiko-board", 1561, 278);
    Printer seiko = printers.setPrinter(printer(LegacyType.SEIKO_USB, Category.RECEIPT), new ResultStatus());

    job(TextPrintJob.CREATOR, lines("Hello")).print(engine.app, account, seiko);
    engine.android.runStartedServices();
    // the first job finds the board still connecting in the background, and is retried five seconds later
    assertEquals(Arrays.asList("3 ERROR"), jobStates());
    // Advancing the clock five seconds makes the retry alarm due. fireDueAlarms then fires it, and
    // runStartedServices processes the retried job.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    engine.android.fireDueAlarms();
    engine.android.runStartedServices();

    // The retry updates the first row rather than adding one: row 0 moves from "3 ERROR" to state
    // 2.
    assertEquals("2", jobStates().get(0).split(" ")[0]);
    String sent = new String(UsbDeviceStandIn.sent("seiko-board"), StandardCharsets.ISO_8859_1);
    // the board was set up (automatic status on), got the page as raster strips, then a feed and a partial cut
    assertTrue(sent.startsWith("\u001b@") && sent.contains("\u001da\u001f"));
    // indexOf > 0 means raster data follows the setup bytes rather than starting the stream, and
    // the last cut command comes after the last raster strip.
    assertTrue(sent.indexOf("\u001dv0") > 0 && sent.lastIndexOf("\u001dV") > sent.lastIndexOf("\u001dv0"));

    // the printer's door opens: the next job fails with the cover open
    UsbDeviceStandIn.setStatus("seiko-board", new byte[] {48, 0, 0, 0});
    // Waits until the printer library's polled status list shows the door open, so the next job is
    // submitted only after the new status has been read.
    engine.android.await(() -> com.calvotro.seiko.lib.printer.SeikoCapd247.getPrinterStatuses()
        .contains(com.calvotro.seiko.lib.printer.PrinterStatus.DOOR_OPEN));
    job(TextPrintJob.CREATOR, lines("Again")).print(engine.app, account, seiko);
    engine.android.runStartedServices();
    // Row 1 is the second job; row 0 keeps its printed state.
    assertEquals("3 COVER_OPEN", jobStates().get(1));

    // once the Seiko printer app is installed (the package manager tells the receiver the manifest
    // declares for it), that app owns the printer: the engine lets go of the board
    shadowOf(engine.app.getPackageManager()).installPackage(packageInfo("com.calvotro.seiko"));
    // Setting the class name delivers the broadcast straight to the package receiver.
    engine.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.calvotro.seiko"))
        .setClassName(engine.app, SeikoPackageReceiver.class.getName()));
    // Idling the main looper delivers and handles the broadcast before the closed list is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Collections.singletonList("seiko-board"), UsbDeviceStandIn.closed);
  }

  @Test
  public void kitchenPrinterPrintsOrderTicketsAsText() throws Exception {
    Printer kitchen = printers.setPrinter(new Printer.Builder().printer(printer(LegacyType.STAR_TSP700_ETHERNET, Category.ORDER))
        .mac("00:11:62:0a:0b:0f").ip("10.0.0.8").build(), new ResultStatus());
    // A minimal order with one unprinted line item, enough for an order ticket.
    Order order = new Order("{\"id\":\"O1\",\"title\":\"12\",\"testMode\":false,\"createdTime\":1700000000000,\"lineItems\":{\"elements\":["
        + "{\"id\":\"L1\",\"name\":\"Club sandwich\",\"price\":900,\"printed\":false}]}}");

    new StaticOrderPrintJob.Builder().order(order).build().print(engine.app, account, kitchen);
    engine.android.runStartedServices();

    // No sort order is given, which is fine because only one job exists in this test.
    assertEquals("2", rows(engine.app.getContentResolver().query(PrintJobsContract.PrintJob.contentUriWithAccount(account),
        null, null, null, null), "state").get(0));
    // The item name appears in the raw bytes, which shows the ticket went out as text rather than
    // as a raster image.
    assertTrue(new String(StarIOPort.sentBytes("TCP:10.0.0.8"), StandardCharsets.ISO_8859_1).contains("Club sandwich"));
  }

  @Test
  public void printerAppsStatusStopsThePrint() throws Exception {
    PrinterAppProvider bayleaf = installPrinterApp(engine, PrinterAppProvider.BAYLEAF);
    // The status is set before the printer is registered and the job printed, so the driver's
    // status check sees it.
    bayleaf.status = "OUT_OF_PAPER";
    Printer printer = printers.setPrinter(printer(LegacyType.BAYLEAF_USB, Category.RECEIPT), new ResultStatus());

    job(TextPrintJob.CREATOR, lines("Hello")).print(engine.app, account, printer);
    engine.android.runStartedServices();

    assertEquals("3 OUT_OF_PAPER", rows(engine.app.getContentResolver().query(PrintJobsContract.PrintJob.contentUriWithAccount(account),
        null, null, null, null), "state", "status").get(0));
    // The provider's only recorded call is "status", so the driver stopped before handing over any
    // page.
    assertEquals(Arrays.asList("status"), bayleaf.calls);
  }

  @Test
  public void fiscalPrinterAnswersThroughTheFiscalApp() throws Exception {
    PrinterAppProvider fiscal = installPrinterApp(engine, PrinterAppProvider.FISCAL);
    Printer hasar = printers.setPrinter(printer(LegacyType.HASAR_2GEN_USB, Category.FISCAL), new ResultStatus());

    job(TestFiscalPrintJob.CREATOR).print(engine.app, account, hasar);
    engine.android.runStartedServices();
    // The fiscal driver asks for the status first, then runs the test print.
    assertEquals(Arrays.asList("STATUS", "PRINT_TEST"), fiscal.calls);

    // the fiscal app reports its printer offline: the next job fails on that status
    fiscal.fiscalStatus = new int[] {1, 0};
    job(TestFiscalPrintJob.CREATOR).print(engine.app, account, hasar);
    engine.android.runStartedServices();
    // The first job printed with no status; the second failed on the status the fiscal app
    // reported.
    assertEquals(Arrays.asList("2 null", "3 OFFLINE"), jobStates());
  }
}
