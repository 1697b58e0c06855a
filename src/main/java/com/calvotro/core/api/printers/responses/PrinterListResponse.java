/*
 * Response body that carries a list of Printer records.
 */
package com.calvotro.core.api.printers.responses;

import com.calvotro.core.api.printers.Printer;

import java.util.List;

public class PrinterListResponse {
  public List<Printer> printers;
}
