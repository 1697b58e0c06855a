/*
 * Android bound service that gives each client a V1CustomerBinder selected by the account and
 * version read from the binding Intent. Binders are cached in a map keyed by that pair, so
 * repeated binds for the same account and version receive the same instance. BinderKey supplies
 * the value-based equality that the map lookup needs.
 */
package com.calvotro.engine.customer;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calvotro.engine.customer.v1.V1CustomerBinder;
import com.calvotro.sdk.v1.customer.CustomerIntent;

import java.util.HashMap;
import java.util.Map;

public class CustomerService extends Service {

  private final Map<BinderKey, V1CustomerBinder> binders = new HashMap<>();

  @Override
  public IBinder onBind(Intent intent) {
    Account account = CustomerIntent.getAccount(intent);
    // An intent without an account gets a null binder, which refuses the binding.
    if (account == null) {
      return null;
    }

    int version = CustomerIntent.getVersion(intent);
    BinderKey key = new BinderKey(account, version);
    V1CustomerBinder binder = binders.get(key);
    if (binder == null) {
      // A V1CustomerBinder is built whatever the version number is; the version only keeps cache
      // entries apart.
      binder = new V1CustomerBinder(this, account);
      binders.put(key, binder);
    }
    return binder;
  }

  /**
   * Two keys are equal only when both the account and the version are equal, which lets a new key
   * find an existing cache entry.
   */
  private final class BinderKey {
    public final Account account;
    public final Integer version;

    private BinderKey(Account account, int version) {
      this.account = account;
      this.version = version;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      BinderKey binderKey = (BinderKey) o;

      if (!account.equals(binderKey.account)) {
        return false;
      }
      if (!version.equals(binderKey.version)) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      // For example, an account hash of 10 and version 1 give 31*10+1 = 311.
      int result = account.hashCode();
      result = 31 * result + version.hashCode();
      return result;
    }
  }
}
