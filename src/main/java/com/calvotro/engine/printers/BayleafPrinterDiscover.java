/*
 * Reports the single legacy USB type it handles and, when the plugin's isSupported check passes,
 * returns one printer of that type named after the type's model. Presence is judged by that
 * support check alone; no connection check is made.
 */
package com.calvotro.engine.printers;

import android.content.Context;

import com.calvotro.engine.services.ReceiptPrinterPlugins.bayleaf.Bayleaf;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;

import java.util.Collections;
import java.util.List;

public class BayleafPrinterDiscover implements PrinterDiscover {

  private final Context context;

  public BayleafPrinterDiscover(Context context) {
    this.context = context;
  }

  @Override
  public List<Type> getTypes() {
    return Collections.singletonList(LegacyType.BAYLEAF_USB.toType());
  }

  @Override
  public List<Printer> discover() {
    if (Bayleaf.isSupported(context)) {
      return Collections.singletonList(buildPrinter());
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Only type and name are set, leaving MAC and IP unset on the returned printer.
   */
  private Printer buildPrinter() {
    return new Printer.Builder()
        .type(LegacyType.BAYLEAF_USB.toType())
        .name(LegacyType.BAYLEAF_USB.model)
        .build();
  }
}
