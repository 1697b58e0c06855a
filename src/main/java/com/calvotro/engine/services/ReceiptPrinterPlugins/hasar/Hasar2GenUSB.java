/*
 * Second generation USB fiscal printer: on open it takes sleepTime from the merchant's USB print
 * wait time, it uses empty port settings, closing defers to the base class, and the cash drawer
 * call does nothing.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.hasar;

import android.content.Context;

import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.sdk.v1.printer.Printer;

public class Hasar2GenUSB extends Hasar {
  public static final String TAG =  "Hasar2GenUSB";

  @Override
  public boolean openPrinter(Context context, EngineMerchantImpl merchant, Printer printer) {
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
