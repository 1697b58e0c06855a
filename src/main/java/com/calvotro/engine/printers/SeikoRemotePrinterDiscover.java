/*
 * Adapts SeikoRemote to the PrinterDiscover interface: it advertises the single SEIKO_REMOTE
 * legacy type and runs discovery through the remote content provider, using the context given at
 * construction.
 */
package com.calvotro.engine.printers;

import android.content.Context;

import com.calvotro.engine.services.ReceiptPrinterPlugins.seiko.SeikoRemote;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;

import java.util.Collections;
import java.util.List;

public final class SeikoRemotePrinterDiscover implements PrinterDiscover {

  private final Context context;

  public SeikoRemotePrinterDiscover(Context context) {
    this.context = context;
  }

  @Override
  public List<Type> getTypes() {
    return Collections.singletonList(LegacyType.SEIKO_REMOTE.toType());
  }

  @Override
  public List<Printer> discover() {
    // Returns an empty list when the provider call returns nothing or throws.
    return SeikoRemote.discover(context);
  }
}
