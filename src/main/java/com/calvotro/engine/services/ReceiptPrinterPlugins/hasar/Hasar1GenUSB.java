/*
 * First generation USB fiscal printer: on open it takes sleepTime from the merchant's USB print
 * wait time instead of the base 500, it uses empty port settings, and it leaves closing and the
 * cash drawer to the inherited behaviour or to a no-op.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.hasar;

import android.content.Context;

import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.sdk.v1.printer.Printer;

public class Hasar1GenUSB extends Hasar {
  public static final String TAG =  "Hasar1GenUSB";

  @Override
  public boolean openPrinter(Context context, EngineMerchantImpl merchant, Printer printer)
  {
    this.context = context;
    this.printer = printer;
    // Replaces the base default of 500 with the merchant setting.
    this.sleepTime = merchant.getUSBPrintWaitTime();
    return true;
  }

  @Override
  protected String getPortSettings() {
    return "";
  }

  @Override
  public void closePrinter() {
    super.closePrinter();
  }

  // TODO implement open cash drawer
  @Override
  public void openCashDrawer(int cashDrawerNumber) {
  }
}
