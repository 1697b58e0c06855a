/*
 * Picks the binder for a merchant connection. It ignores the version and always builds a
 * V1MerchantBinder, which throws IllegalArgumentException when no merchant exists.
 */
package com.calvotro.engine.merchant;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.engine.merchant.v1.V1MerchantBinder;

public class MerchantBinderFactory {
  public static MerchantBinder getBinder(Context context, Account account, int version) {
    return new V1MerchantBinder(context, account);
  }
}
