/*
 * Hardware states a status response can report; their order matters because ordinals are
 * parcelled.
 */
package com.calvotro.common.argentina.printer.fiscal.response;

public enum FiscalPrinterHardwareStatus {
  ONLINE,
  OFFLINE,
  TIMEOUT,
  LOW_PAPER,
  OUT_OF_PAPER,
  DOOR_OPENED,
  ERROR
}
