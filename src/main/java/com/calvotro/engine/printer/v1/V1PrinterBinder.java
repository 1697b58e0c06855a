/*
 * Exposes printer lookup and configuration to other processes as the v1 printer service binder.
 * Each call is forwarded to a PrinterServiceImpl created once for the account, and the outcome
 * goes back through the caller's ResultStatus as an HTTP-like code. getPrinterById reports 404
 * when no printer has the id, and getPrinterTypeDetails reports 404 for an unknown type; otherwise
 * calls report 200. The methods that remove, set or inspect a printer clear the caller's binder
 * identity first, so the work runs under this process's identity, and restore it afterwards.
 */
package com.calvotro.engine.printer.v1;

import android.accounts.Account;
import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.printer.PrinterBinder;
import com.calvotro.engine.printer.PrinterServiceImpl;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.IPrinterService;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.TypeDetails;
import com.calvotro.sdk.v1.printer.UnknownTypeException;

import java.util.List;

public class V1PrinterBinder extends IPrinterService.Stub implements PrinterBinder {

  private static final String TAG = "V1PrinterBinder";

  private final Context context;
  private final Account account;
  private final PrinterServiceImpl printerServiceImpl;

  public V1PrinterBinder(Context context, Account account) {
    this.context = context;
    this.account = account;
    printerServiceImpl = new PrinterServiceImpl(context, account);
  }

  @Override
  public void destroy() {

  }

  @Override
  public List<Printer> getPrinters(ResultStatus status) throws RemoteException {
    status.setStatusCode(200);
    return printerServiceImpl.get();
  }

  @Override
  public List<Printer> getPrintersByCategory(Category category, ResultStatus status) throws RemoteException {
    status.setStatusCode(200);
    return printerServiceImpl.get(category);
  }

  @Override
  public boolean isPrinterSet(Category category, ResultStatus status) throws RemoteException {
    status.setStatusCode(200);
    return printerServiceImpl.isSet(category);
  }

  @Override
  public Printer getPrinterById(final String printerId, ResultStatus status) throws RemoteException {
    // The lookup is by the printer's UUID string; a null result is returned to the caller as it
    // is, with 404 set in the status.
    Printer printer = printerServiceImpl.getByUuid(printerId);
    if (printer != null) {
      status.setStatusCode(200);
    } else {
      status.setStatusCode(404);
    }

    return printer;
  }

  @Override
  public void removePrinter(Printer printer, ResultStatus status) throws RemoteException {
    // Clearing the identity makes permission checks inside remove see this process rather than the
    // remote caller; the saved token has to be handed back to restoreCallingIdentity to undo it.
    long ident = Binder.clearCallingIdentity();

    printerServiceImpl.remove(printer);

    status.setStatusCode(200);
    Binder.restoreCallingIdentity(ident);
  }

  @Override
  public Printer setPrinter(Printer printer, ResultStatus status) throws RemoteException {
    long ident = Binder.clearCallingIdentity();
    status.setStatusCode(200);
    Printer ret = printerServiceImpl.set(printer);
    Binder.restoreCallingIdentity(ident);
    return ret;
  }

  @Override
  public TypeDetails getPrinterTypeDetails(Printer printer, ResultStatus status)
      throws RemoteException {
    long ident = Binder.clearCallingIdentity();
    TypeDetails details = null;
    try {
      details = printerServiceImpl.getPrinterTypeDetails(printer);
      status.setStatusCode(200);
    } catch (UnknownTypeException e) {
      ALog.w(this, "Cannot get printer type details for printer with type %s",
          printer.getType());
      status.setStatusCode(404);
    }
    Binder.restoreCallingIdentity(ident);
    return details;
  }
}
