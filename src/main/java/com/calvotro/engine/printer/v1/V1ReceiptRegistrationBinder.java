/*
 * Serves the v1 receipt registration interface to other processes. register and unregister add or
 * drop a URI under the calling app's name, and getRegistrations lists every row stored for the
 * account. All storage goes through one ReceiptRegistrationServiceImpl built for the account, and
 * outcomes are reported as ResultStatus codes.
 */
package com.calvotro.engine.printer.v1;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;

import com.calvotro.engine.printer.ReceiptRegistrationBinder;
import com.calvotro.engine.printer.ReceiptRegistrationServiceImpl;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.IReceiptRegistrationService;
import com.calvotro.sdk.v1.printer.ReceiptRegistration;

import java.util.List;

public class V1ReceiptRegistrationBinder extends IReceiptRegistrationService.Stub implements ReceiptRegistrationBinder {

  private static final String TAG = "V1ReceiptRegistrationBinder";

  private final Context context;
  private final Account account;
  private final ReceiptRegistrationServiceImpl serviceImpl;

  public V1ReceiptRegistrationBinder(Context context, Account account) {
    this.context = context;
    this.account = account;
    serviceImpl = new ReceiptRegistrationServiceImpl(context, account);
  }

  @Override
  public void destroy() {

  }

  @Override
  public void register(Uri uri, ResultStatus status) throws RemoteException {
    try {
      // The package comes from the binder caller's uid, so a client can only add rows under its
      // own name; any failure, including a null uri, becomes status 500 instead of an exception
      // crossing the binder.
      serviceImpl.add(this.getCallingPackage(), uri);
      status.setStatusCode(200);
    } catch (Throwable t) {
      status.setStatusCode(500);
    }
  }

  @Override
  public void unregister(Uri uri, ResultStatus status) throws RemoteException {
    try {
      // The name derived from the caller is used again here, so only rows stored under that
      // caller's name can match and be removed.
      serviceImpl.remove(this.getCallingPackage(), uri);
      status.setStatusCode(200);
    } catch (Throwable t) {
      status.setStatusCode(500);
    }
  }

  @Override
  public List<ReceiptRegistration> getRegistrations(ResultStatus status) throws RemoteException {
    status.setStatusCode(200);
    return serviceImpl.get();
  }

  private String getCallingPackage() {
    // getNameForUid gives the package name for a uid owned by one package; for a shared uid it
    // returns the shared user name with the uid, and that string is what gets stored.
    return context.getPackageManager().getNameForUid(Binder.getCallingUid());
  }

}
