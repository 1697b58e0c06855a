/*
 * Builds the tender binder for an account; the version argument is not read, so every version gets
 * a V1TenderBinder.
 */
package com.calvotro.engine.tender;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.engine.tender.v1.V1TenderBinder;

public class TenderBinderFactory {
  public static TenderBinder getBinder(Context context, Account account, int version) {
    return new V1TenderBinder(context, account);
  }
}
