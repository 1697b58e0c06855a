/*
 * Searches StarIO once over TCP and once over USB, and turns every port found into a Printer whose
 * type comes from the port name's prefix and the reported model.
 */
package com.calvotro.engine.printers;

import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Star printers that StarIO finds on the network (TSP100, or an SP700 kitchen printer by its model name) and
 * on USB (TSP100).
 */
public final class StarPrinterDiscover implements PrinterDiscover {

  /**
   * Each prefix is both the search target handed to StarIO and the start of the port names that
   * toPrinter tells apart.
   */
  private static final String TCP = "TCP:";
  private static final String USB = "USB:";

  private final Context context;

  public StarPrinterDiscover(Context context) {
    this.context = context;
  }

  @Override
  public List<Type> getTypes() {
    return Arrays.asList(LegacyType.STAR_TSP100_ETHERNET.toType(), LegacyType.STAR_TSP700_ETHERNET.toType(),
        LegacyType.STAR_TSP100_USB.toType());
  }

  @Override
  public List<Printer> discover() {
    List<Printer> printers = new ArrayList<Printer>();
    // Each target is searched on its own: a failed TCP search is logged and the USB search still
    // runs.
    for (String target : new String[] {TCP, USB}) {
      try {
        for (PortInfo port : StarIOPort.searchPrinter(target, context)) {
          printers.add(toPrinter(port));
        }
      } catch (StarIOPortException e) {
        ALog.w(this, e, "Star printer search failed for %s", target);
      }
    }
    return printers;
  }

  private static Printer toPrinter(PortInfo port) {
    String portName = port.getPortName();
    // Any USB port becomes a TSP100 USB printer with no IP or MAC, whatever its model.
    if (portName.startsWith(USB)) {
      return new Printer.Builder().type(LegacyType.STAR_TSP100_USB.toType()).name(LegacyType.STAR_TSP100_USB.model)
          .build();
    }
    String model = port.getModelName();
    // Network models starting with SP7, such as SP712, take the TSP700 type; a null or any other
    // model gives TSP100.
    LegacyType type = model != null && model.startsWith("SP7")
        ? LegacyType.STAR_TSP700_ETHERNET : LegacyType.STAR_TSP100_ETHERNET;
    // The IP is the port name with its TCP: prefix cut off.
    return new Printer.Builder().type(type.toType()).name(type.model).ip(portName.substring(TCP.length()))
        .mac(port.getMacAddress()).build();
  }
}
