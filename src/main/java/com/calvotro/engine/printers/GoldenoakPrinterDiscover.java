/*
 * Reports one USB printer when the plugin says the device supports it and a printer is connected,
 * and an empty list otherwise. The printer is built with the same legacy type this discoverer
 * reports from getTypes, named after that type's model.
 */
package com.calvotro.engine.printers;

import android.content.Context;

import com.calvotro.engine.services.ReceiptPrinterPlugins.goldenoak.Goldenoak;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;

import java.util.Collections;
import java.util.List;

public final class GoldenoakPrinterDiscover implements PrinterDiscover {

  private final Context context;

  public GoldenoakPrinterDiscover(Context context) {
    this.context = context;
  }

  @Override
  public List<Type> getTypes() {
    return Collections.singletonList(LegacyType.ACORN_USB.toType());
  }

  @Override
  public List<Printer> discover() {
    // Support is checked first, so isConnected is only asked on devices that support the plugin.
    if (Goldenoak.isSupported(context)) {
      Printer p = discoverPrinter();
      if (p != null) {
        return Collections.singletonList(p);
      }
    }

    return Collections.emptyList();
  }

  private Printer discoverPrinter() {
    if (Goldenoak.isConnected(context)) {
      return new Printer.Builder()
        .type(LegacyType.ACORN_USB.toType())
        .name(LegacyType.ACORN_USB.model)
        .build();
    } else {
      // A null here is turned into an empty list by discover, so discover itself never returns
      // null.
      return null;
    }
  }
}
