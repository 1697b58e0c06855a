/*
 * Ethernet fiscal printer that keeps the base open behaviour and supplies a fixed port settings
 * string.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.hasar;

public class Hasar2GenEthernet extends Hasar {
  public static final String TAG =  "Hasar2GenEthernet";

  @Override
  protected String getPortSettings() {
    return "hs";
  }
}
