package com.calvotro.common.argentina.printer.fiscal.response;

/**
 * Sent by ordinal in status responses, so reordering or inserting constants changes how received
 * values decode.
 */
public enum FiscalPrinterLogicStatus {
  // Fiscal Printer is offline
  UNKNOWN,
  // Fiscal Printer is online but it has never been initialized
  NOT_INITIALIZED,
  // Fiscal Printer is ready to receive/process data
  READY,
  // Fiscal Printer is busy generating the closure
  BUSY,
  // Fiscal Printer logic status - memory is almost full
  FISCAL_MEMORY_LOW,
  // Fiscal Printer logic status - memory is out
  FISCAL_MEMORY_OUT,
  // Fiscal Printer is blocked
  BLOCKED
}
