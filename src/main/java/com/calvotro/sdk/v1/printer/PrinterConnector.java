/*
 * Binds the engine's printer service for an account by supplying the ServiceConnector base with
 * the intent action, the engine package from PrintQueue, version 1, and the conversion of the
 * bound IBinder into an IPrinterService through its Stub.asInterface.
 */
package com.calvotro.sdk.v1.printer;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;

import com.calvotro.sdk.v1.ServiceConnector;

/**
 * Binds the engine's printer service (IPrinterService) for an account.
 */
public class PrinterConnector extends ServiceConnector<IPrinterService> {

  public static final String ACTION_PRINTER_SERVICE = "com.calvotro.sdk.printer.intent.action.PRINTER_SERVICE";

  public PrinterConnector(Context context, Account account, OnServiceConnectedListener listener) {
    super(context, account, listener);
  }

  @Override
  protected String getServiceIntentAction() {
    return ACTION_PRINTER_SERVICE;
  }

  @Override
  protected String getServiceIntentPackage() {
    return PrintQueue.ENGINE_PACKAGE;
  }

  @Override
  protected int getServiceIntentVersion() {
    return 1;
  }

  @Override
  protected IPrinterService getServiceInterface(IBinder service) {
    return IPrinterService.Stub.asInterface(service);
  }
}
