/*
 * Builds the list of printers for the three legacy types this discoverer covers. The first- and
 * second-generation USB printers are included only when their plugin's autodiscover status
 * contains OK. The second-generation Ethernet printer is always included. Each probe runs in its
 * own try block, so a failure in one is logged and the others still run.
 */
package com.calvotro.engine.printers;

import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.services.ReceiptPrinterPlugins.hasar.Hasar1GenUSB;
import com.calvotro.engine.services.ReceiptPrinterPlugins.hasar.Hasar2GenUSB;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class HasarPrinterDiscover implements PrinterDiscover {

  private final Context context;
  /**
   * Constant used for every Ethernet entry, so all such entries carry the same MAC on every
   * device.
   */
  private static final String FAKE_HASAR_MAC = "C0:FF:EE:C0:FF:EE";

  public HasarPrinterDiscover(Context context) {
    this.context = context;
  }

  @Override
  public List<Type> getTypes() {
    // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
    return Arrays.asList(
        LegacyType.HASAR_1GEN_USB.toType(),
        LegacyType.HASAR_2GEN_USB.toType(),
        LegacyType.HASAR_2GEN_ETH.toType());
  }

  @Override
  public List<Printer> discover() {

    List<Printer> printers = new ArrayList<Printer>();

    try {
      // The candidate printer is built first and passed to the status probe, and it is added only
      // if OK is among the returned statuses; a list holding OK together with other statuses still
      // counts as found.
      Printer printer1Gen = new Printer.Builder()
          .type(LegacyType.HASAR_1GEN_USB.toType())
          .name(LegacyType.HASAR_1GEN_USB.model)
          .build();
      List<PrinterStatus> status1Gen = Hasar1GenUSB.getPrinterAutodiscoverStatus(context, printer1Gen, LegacyType.HASAR_1GEN_USB.toType());
      if (status1Gen.contains(PrinterStatus.OK)) {
        printers.add(printer1Gen);
      }
    } catch (Exception e) {
      // Any failure here, including a null status list, is logged and drops only the
      // first-generation entry.
      ALog.e(this, e, "error getting USB 1st GEN printer: %s", e.toString());
    }

    try {
      Printer printer2Gen = new Printer.Builder()
          .type(LegacyType.HASAR_2GEN_USB.toType())
          .name(LegacyType.HASAR_2GEN_USB.model)
          .build();
      List<PrinterStatus> status2Gen = Hasar2GenUSB.getPrinterAutodiscoverStatus(context, printer2Gen, LegacyType.HASAR_2GEN_USB.toType());
      if (status2Gen.contains(PrinterStatus.OK)) {
        printers.add(printer2Gen);
      }
    } catch (Exception e) {
      // Any failure here is logged and drops only the second-generation USB entry; the Ethernet
      // entry below is still added.
      ALog.e(this, e, "error getting USB 2nd GEN printer: %s", e.toString());
    }

    try {
      // The ethernet printer is always listed, with a placeholder MAC, so it can be selected
      Printer printerEth = new Printer.Builder()
              .type(LegacyType.HASAR_2GEN_ETH.toType())
              .name(LegacyType.HASAR_2GEN_ETH.model)
              .mac(FAKE_HASAR_MAC)
              .build();
      printers.add(printerEth);

    } catch (Exception e) {
      ALog.e(this, e, "error getting network printers: %s", e.toString());
    }

    return printers;
  }
}
