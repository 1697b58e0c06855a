/*
 * Stands for the Seiko USB type and leaves the search itself to PrintClient, whose list is
 * returned as it is.
 */
package com.calvotro.engine.printers;

import android.content.Context;

import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;
import com.calvotro.seiko.lib.PrintClient;

import java.util.Collections;
import java.util.List;

/**
 * The station's built-in Seiko USB printer, when its board answers.
 */
public final class SeikoPrinterDiscover implements PrinterDiscover {

  private final Context context;

  public SeikoPrinterDiscover(Context context) {
    this.context = context;
  }

  @Override
  public List<Type> getTypes() {
    return Collections.singletonList(LegacyType.SEIKO_USB.toType());
  }

  @Override
  public List<Printer> discover() {
    // A new PrintClient is built on every call, so nothing is kept between searches.
    return new PrintClient(context).discover();
  }
}
