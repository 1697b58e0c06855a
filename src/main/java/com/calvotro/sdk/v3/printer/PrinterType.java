package com.calvotro.sdk.v3.printer;

/**
 * The type of a printer; MY_LOCAL is the device's own printer, which has no MAC address.
 */
public enum PrinterType {
  MY_LOCAL
}
