/*
 * Reports the single Seiko mini USB type and, when SeikoMini.isSupported holds for the context,
 * one printer of that type with no address, named by its model.
 */
package com.calvotro.engine.printers;

import android.content.Context;

import com.calvotro.engine.services.ReceiptPrinterPlugins.seiko.SeikoMini;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;

import java.util.Collections;
import java.util.List;

/**
 * The Seiko mini printer, present when its printer app's provider is installed.
 */
public final class SeikoMiniPrinterDiscover implements PrinterDiscover {

  private final Context context;

  public SeikoMiniPrinterDiscover(Context context) {
    this.context = context;
  }

  @Override
  public List<Type> getTypes() {
    // This is the type that discover gives its printer, so a found printer always falls under this
    // discoverer's types.
    return Collections.singletonList(LegacyType.SEIKO_MINI_USB.toType());
  }

  @Override
  public List<Printer> discover() {
    // When unsupported, the empty list clears any mini printer found before.
    if (!SeikoMini.isSupported(context)) {
      return Collections.emptyList();
    }
    return Collections.singletonList(new Printer.Builder()
        .type(LegacyType.SEIKO_MINI_USB.toType())
        .name(LegacyType.SEIKO_MINI_USB.model)
        .build());
  }
}
