/*
 * Creates printer binders. The version argument is not used, so every call returns a new
 * V1PrinterBinder for the account.
 */
package com.calvotro.engine.printer;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.engine.printer.v1.V1PrinterBinder;

public class PrinterBinderFactory {

  public static PrinterBinder getBinder(Context context, Account account, int version) {
      return new V1PrinterBinder(context, account);
  }

}
