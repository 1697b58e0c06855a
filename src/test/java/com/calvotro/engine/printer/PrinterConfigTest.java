/*
 * Tests the printer service that other apps bind to: setting, listing, looking up and removing
 * printers, and how a printer set again merges with the stored one. It also covers how the
 * merchant's printers reach the test server and come back by sync, and what the service refuses.
 * setUp activates an account and gets the service. Network printer changes reach the server only
 * after the queued services run, which sent() repeats until the server's store shows the expected
 * state.
 */
package com.calvotro.engine.printer;

import static com.calvotro.engine.printer.Printing.activate;
import static com.calvotro.engine.printer.Printing.printer;
import static com.calvotro.engine.printer.Printing.printerService;
import static com.calvotro.engine.printer.Printing.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;

import com.calvotro.engine.EngineRule;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.IPrinterService;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.PrinterContract;
import com.calvotro.sdk.v1.printer.Type;
import com.calvotro.sdk.v1.printer.TypeDetails;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.Collections;

/** The merchant's printers as other apps set them through the printer service, and their copy on the server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PrinterConfigTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  private Account account;
  private IPrinterService printers;

  @Before
  public void setUp() {
    account = activate(engine);
    printers = printerService(engine, account);
  }

  @Test
  public void setsListsLooksUpAndRemovesPrinters() throws Exception {
    ResultStatus status = new ResultStatus();
    // The network printer is given a mac and an ip; status is reused and holds the code of the
    // latest call.
    Printer kitchen = printers.setPrinter(new Printer.Builder().printer(printer(LegacyType.STAR_TSP100_ETHERNET, Category.ORDER))
        .mac("00:11:62:0a:0b:0c").ip("10.0.0.7").build(), status);
    assertEquals(200, status.getStatusCode());
    Printer receipt = printers.setPrinter(printer(LegacyType.SEIKO_USB, Category.RECEIPT), status);

    assertEquals(2, printers.getPrinters(status).size());
    // Only the USB printer is in the receipt category.
    assertEquals(Collections.singletonList(receipt.uuid), uuids(printers.getPrintersByCategory(Category.RECEIPT, status)));
    assertTrue(printers.isPrinterSet(Category.ORDER, status));
    assertFalse(printers.isPrinterSet(Category.FISCAL, status));
    assertEquals("10.0.0.7", printers.getPrinterById(kitchen.uuid, status).ip);
    TypeDetails details = printers.getPrinterTypeDetails(kitchen, status);
    // The details come from the printer's type, and their JSON form pins the model name, the dot
    // width and drawer support.
    assertEquals("{\"model\":\"Star TSP100 Ethernet\",\"numDotsWidth\":576,\"supportsCashDrawer\":true}", details.toString());

    // the same printer again (by its mac) keeps its uuid and takes the new address
    Printer moved = printers.setPrinter(new Printer.Builder().printer(kitchen).uuid(null).ip("10.0.0.8").build(), status);
    // uuid(null) forces a match by mac, and the match keeps the stored uuid.
    assertEquals(kitchen.uuid, moved.uuid);
    assertEquals("10.0.0.8", printers.getPrinterById(kitchen.uuid, status).ip);
    // the network printer's changes are queued for the server, which keeps it by its mac
    assertEquals("Star TSP100 Ethernet 10.0.0.8", sent(() -> {
      // The server store is keyed by merchant and mac; the check is null until the record holds
      // the new address, so sent keeps waiting.
      ObjectNode kept = engine.server.store().get("/v2/merchant/M1/printers/00:11:62:0a:0b:0c");
      return kept != null && kept.path("ipAddress").asText().equals("10.0.0.8") ? kept.path("model").asText() + " 10.0.0.8" : null;
    }));

    // removing its category leaves the device, and tells the server
    printers.removePrinter(moved, status);
    assertFalse(printers.isPrinterSet(Category.ORDER, status));
    // The device row remains under the same uuid.
    assertEquals(kitchen.uuid, printers.getPrinterById(kitchen.uuid, status).uuid);
    // This waits until the server no longer holds the record.
    sent(() -> engine.server.store().get("/v2/merchant/M1/printers/00:11:62:0a:0b:0c") == null);
    // and removing the device itself
    printers.removePrinter(new Printer.Builder().printer(moved).category(null).build(), status);
    // With a null category the whole device goes, and lookups return null with 404.
    assertNull(printers.getPrinterById(kitchen.uuid, status));
    assertEquals(404, status.getStatusCode());
  }

  @Test
  public void merchantSyncBringsTheServersPrinters() throws Exception {
    // Both records are for merchant M1, the same merchant the server paths above use.
    engine.server.put("/v2/merchant/M1/printers", "{\"id\":\"00:11:62:0d:0e:0f\",\"mac\":\"00:11:62:0d:0e:0f\","
        + "\"name\":\"Bar\",\"ipAddress\":\"10.0.0.9\",\"model\":\"Star TSP100 Ethernet\"}");
    // a model the engine has no driver for is left out
    engine.server.put("/v2/merchant/M1/printers", "{\"id\":\"00:11:62:01:02:03\",\"mac\":\"00:11:62:01:02:03\","
        + "\"name\":\"Old\",\"ipAddress\":\"10.0.0.10\",\"model\":\"Dot Matrix 9\"}");

    // A merchants sync pulls the server's printers into the devices table.
    ContentResolver.requestSync(account, "com.calvotro.merchants", new Bundle());
    engine.android.runRequestedSyncs();

    // One row remains, and the supported model has become its legacy type.
    assertEquals(Collections.singletonList("STAR_TSP100_ETHERNET Bar 00:11:62:0d:0e:0f 10.0.0.9"), rows(engine.app.getContentResolver()
        .query(new PrinterContract.Devices.UriBuilder().account(account).build(), null, null, null, null), "type", "name", "mac", "ip"));
  }

  @Test
  public void aPrinterSetAgainWithoutItsTypeKeepsIt() throws Exception {
    ResultStatus status = new ResultStatus();
    Printer receipt = printers.setPrinter(printer(LegacyType.SEIKO_USB, Category.RECEIPT), status);
    // Setting by uuid with only a name and a category must not clear the stored type.
    printers.setPrinter(new Printer.Builder().uuid(receipt.uuid).name("Front").category(Category.RECEIPT).build(), status);
    assertEquals("SEIKO_USB Front", rows(engine.app.getContentResolver().query(new PrinterContract.Devices.UriBuilder()
        .account(account).build(), null, null, null, null), "type", "name").get(0));
  }

  @Test
  public void unknownTypesAndMissingAccountsAreRefused() throws Exception {
    ResultStatus status = new ResultStatus();
    // An unknown type name gets no details and status 404.
    assertNull(printers.getPrinterTypeDetails(new Printer.Builder().type(new Type("DOT_MATRIX")).name("old").build(), status));
    assertEquals(404, status.getStatusCode());
    // a bind that names no account gets no binder
    assertNull(engine.android.bind(new Intent("com.calvotro.sdk.printer.intent.action.PRINTER_SERVICE").setPackage(engine.app.getPackageName())));
  }

  /** Waits for the task queue (the services it starts) to have sent what the condition looks for. */
  private <T> T sent(Callable<T> condition) {
    // Each check first runs the started services, so queued upload work moves on between checks.
    return engine.android.await(() -> {
      engine.android.runStartedServices();
      return condition.call();
    });
  }

  /**
   * Collects the uuids in list order, so they compare as a List.
   */
  private static java.util.List<String> uuids(java.util.List<Printer> list) {
    String[] uuids = new String[list.size()];
    for (int i = 0; i < uuids.length; i++) {
      uuids[i] = list.get(i).uuid;
    }
    return Arrays.asList(uuids);
  }
}
