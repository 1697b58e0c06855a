/*
 * Generic callback that delivers a fiscal printer response, or a subclass of one, to its receiver.
 */
package com.calvotro.common.argentina.printer.fiscal.response;

public interface FiscalPrinterResponseCallback<T extends FiscalPrinterResponse> {
  public void onResponse(T fiscalPrinterResponse);
}
