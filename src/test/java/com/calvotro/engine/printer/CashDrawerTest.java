package com.calvotro.engine.printer;

import static com.calvotro.engine.printer.Printing.activate;
import static com.calvotro.engine.printer.Printing.attachUsb;
import static com.calvotro.engine.printer.Printing.installPrinterApp;
import static com.calvotro.engine.printer.Printing.printer;
import static com.calvotro.engine.printer.Printing.printerService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import com.calvotro.engine.EngineRule;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.CashDrawer;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.IPrinterService;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.stubs.printers.PrinterAppProvider;
import com.calvotro.stubs.printers.UsbDeviceStandIn;
import com.starmicronics.stario.StarIOPort;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Collections;

/** The cash drawer, opened by other apps through the cash drawer provider and the older service. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = UsbDeviceStandIn.class)
public class CashDrawerTest {

  /**
   * This is the single byte that must arrive on the printer's port when its drawer opens.
   */
  private static final byte DRAWER_KICK = 0x07;

  @Rule
  public final EngineRule engine = new EngineRule();

  private Account account;
  private IPrinterService printers;

  @Before
  public void setUp() throws Exception {
    UsbDeviceStandIn.reset();
    account = activate(engine);
    printers = printerService(engine, account);
  }

  @Test
  public void opensTheReceiptPrintersDrawer() throws Exception {
    // A single network receipt printer is the only candidate, so open goes straight to it.
    printers.setPrinter(new Printer.Builder().printer(printer(LegacyType.STAR_TSP100_ETHERNET, Category.RECEIPT))
        .mac("00:11:62:0a:0b:0c").ip("10.0.0.21").build(), new ResultStatus());

    CashDrawer.open(engine.app, account);

    // The send happens off the test thread, so this waits until the port has recorded exactly the
    // one byte.
    engine.android.await(() -> Arrays.equals(new byte[] {DRAWER_KICK}, StarIOPort.sentBytes("TCP:10.0.0.21")));
  }

  @Test
  public void usbDrawerIsPoppedDirectly() {
    Bundle extras = extras();
    // A USB device named in the extras is opened directly, and its control transfer is recorded
    // under the device name.
    extras.putParcelable("USB_DEVICE", attachUsb(engine.app, "apg-drawer", 0x07c5, 0x0500));

    engine.app.getContentResolver().call(CashDrawer.AUTHORITY_URI, "POP_CASH_DRAWER_METHOD", null, extras);

    assertEquals(Collections.singletonList("33 9 512 0 [0, 1]"), UsbDeviceStandIn.controls.get("apg-drawer"));
  }

  @Test
  public void severalPrintersAskWhichDrawerUnlessAnyWill() throws Exception {
    // There are two receipt printers: one driven by the installed printer app and one on the
    // network.
    PrinterAppProvider bayleaf = installPrinterApp(engine, PrinterAppProvider.BAYLEAF);
    printers.setPrinter(printer(LegacyType.BAYLEAF_USB, Category.RECEIPT), new ResultStatus());
    printers.setPrinter(new Printer.Builder().printer(printer(LegacyType.STAR_TSP100_ETHERNET, Category.RECEIPT))
        .mac("00:11:62:0a:0b:0d").ip("10.0.0.22").build(), new ResultStatus());

    // With two candidates, open starts a selection activity that carries the account instead of
    // picking one.
    CashDrawer.open(engine.app, account);
    Intent chooser = shadowOf(engine.app).getNextStartedActivity();
    assertEquals("com.calvotro.intent.action.START_SELECT_OPEN_CASHDRAWER", chooser.getAction());
    assertEquals(account, chooser.getParcelableExtra("account"));

    // with OPEN_ANY, or a drawer number, the first receipt printer's drawer opens
    Bundle any = extras();
    any.putBoolean("clover.intent.extra.OPEN_ANY", true);
    // OPEN_ANY skips the chooser, and the call reaching the printer app shows that the first
    // receipt printer was used.
    engine.app.getContentResolver().call(CashDrawer.AUTHORITY_URI, "POP_CASH_DRAWER_METHOD", null, any);
    engine.android.await(() -> bayleaf.calls.contains("openCashDrawer"));
    Bundle second = extras();
    second.putString("clover.intent.extra.CASH_DRAWER_NUMBER", "2");
    // A drawer number also skips the chooser and goes to the same printer, so the app now holds
    // two calls.
    engine.app.getContentResolver().call(CashDrawer.AUTHORITY_URI, "POP_CASH_DRAWER_METHOD", null, second);
    engine.android.await(() -> bayleaf.calls.size() == 2);
    // Neither provider call started another chooser.
    assertNull(shadowOf(engine.app).getNextStartedActivity());
  }

  @Test
  public void stationWithoutPrinterOpensItsOwnDrawer() throws Exception {
    // The station's own drawers are opened through this installed printer app.
    PrinterAppProvider goldenOak = installPrinterApp(engine, PrinterAppProvider.GOLDENOAK);
    // a request with no account, a harmless mistake, opens nothing
    engine.app.getContentResolver().call(CashDrawer.AUTHORITY_URI, "POP_CASH_DRAWER_METHOD", null, new Bundle());
    // off the 2018 station there is no drawer without a printer
    CashDrawer.open(engine.app, account);

    // Reporting this maker and model makes the device a station with its own drawers, so open
    // reaches the printer app without any printer set.
    ShadowBuild.setManufacturer("Clover");
    ShadowBuild.setModel("C500");
    CashDrawer.open(engine.app, account);

    // both of the station's drawers are kicked
    engine.android.await(() -> goldenOak.calls.size() == 2);
    // Exactly two calls, both from the one open on the station, show that the two calls before it
    // added none.
    assertEquals(Arrays.asList("openCashDrawer", "openCashDrawer"), goldenOak.calls);
  }

  @Test
  public void olderServiceOpensTheDrawerItIsGiven() throws Exception {
    Printer star = printers.setPrinter(new Printer.Builder().printer(printer(LegacyType.STAR_TSP100_ETHERNET, Category.RECEIPT))
        .mac("00:11:62:0a:0b:0e").ip("10.0.0.23").build(), new ResultStatus());

    // The older service takes the account, the printer and the drawer number (boxed as an Integer)
    // as extras.
    engine.app.startService(new Intent().setClassName(engine.app, OpenCashDrawerService.class.getName())
        .putExtra("clover.intent.extra.ACCOUNT", account).putExtra("clover.intent.extra.PRINTER", star)
        .putExtra("clover.intent.extra.CASH_DRAWER_NUMBER", Integer.valueOf(1)));
    engine.android.runStartedServices();

    engine.android.await(() -> Arrays.equals(new byte[] {DRAWER_KICK}, StarIOPort.sentBytes("TCP:10.0.0.23")));
  }

  /**
   * Every bundle starts with the account; a bundle without it opens nothing, as the station test
   * shows.
   */
  private Bundle extras() {
    Bundle extras = new Bundle();
    extras.putParcelable("clover.intent.extra.ACCOUNT", account);
    return extras;
  }
}
