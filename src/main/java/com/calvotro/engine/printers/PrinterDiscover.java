package com.calvotro.engine.printers;

import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;

import java.util.List;

/**
 * Finds the attached or reachable printers of some printer types.
 */
public interface PrinterDiscover {

  /** The types discover() looks for: its result replaces what was found before for them. */
  List<Type> getTypes();

  List<Printer> discover();
}
