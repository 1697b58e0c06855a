/*
 * Returns Bluetooth printers of one legacy type from the plugin's own discover call, but only when
 * the platform check passes; otherwise it returns an empty list without calling the plugin.
 */
package com.calvotro.engine.printers;

import android.content.Context;

import com.calvotro.engine.services.ReceiptPrinterPlugins.figleaf.Figleaf;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;

import java.util.Collections;
import java.util.List;

public final class FigleafPrinterDiscover implements PrinterDiscover {

  private final Context context;

  public FigleafPrinterDiscover(Context context) {
    this.context = context;
  }

  @Override
  public List<Type> getTypes() {
    return Collections.singletonList(LegacyType.FIGLEAF_BT.toType());
  }

  @Override
  public List<Printer> discover() {
    // The platform is checked again here, so calling this discoverer directly behaves the same as
    // going through Discoverer, which adds it under the same condition.
    if (!Platform.isCloverMobile()) {
      return Collections.emptyList();
    } else {
      return Figleaf.discover(context);
    }
  }
}
