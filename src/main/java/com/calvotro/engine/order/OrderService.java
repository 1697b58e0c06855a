/*
 * Bound service that hands out order binders, one per account and intent action pair, cached for
 * the service's lifetime. onBind checks the account extra against the registered accounts of the
 * account type. It then returns the cached binder, or creates a V3 or V3.1 binder depending on the
 * action. onDestroy unregisters the accounts listener added in onCreate and calls destroy on each
 * cached binder.
 */
package com.calvotro.engine.order;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Pair;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.order.v3.OrderBinderV3;
import com.calvotro.engine.order.v3.OrderBinderV3_1;

import java.util.HashMap;
import java.util.Map;

public class OrderService extends Service implements OnAccountsUpdateListener {
  private AccountManager mAccountManager;
  /**
   * The key holds both the account and the action, so one account binding under V3 and under V3.1
   * gets two binders, while repeated binds for the same pair share one.
   */
  private final Map<Pair<Account, String>, IBinder> binders;

  public OrderService() {
    binders = new HashMap<Pair<Account, String>, IBinder>();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mAccountManager = AccountManager.get(this);
    // The Handler uses the looper of the thread running onCreate, and true asks for an immediate
    // callback with the current accounts.
    mAccountManager.addOnAccountsUpdatedListener(this, new Handler(), true);
  }

  @Override
  public void onDestroy() {
    mAccountManager.removeOnAccountsUpdatedListener(this);
    for (IBinder binder : binders.values()) {
      ((IOrderBinder) binder).destroy();
    }
    // Clearing after destroy leaves no destroyed binder reachable from the map.
    binders.clear();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    Account account = intent.getParcelableExtra("clover.intent.extra.ACCOUNT");
    // A missing account, or one not registered as a com.calvotro.account, gets no binding.
    if (!isValidAccount(account)) {
      return null;
    }
    String action = intent.getAction();
    Pair<Account, String> key = new Pair<Account, String>(account, action);
    IBinder binder = binders.get(key);
    if (binder != null) {
      return binder;
    }
    if ("com.calvotro.intent.action.ORDER_SERVICE_V3".equals(action)) {
      ALog.i(this, "Binding to V3 order service");
      binder = new OrderBinderV3(this, account);
      binders.put(key, binder);
    } else if ("com.calvotro.intent.action.ORDER_SERVICE_V3_1".equals(action)) {
      ALog.i(this, "Binding to V3.1 order service");
      binder = new OrderBinderV3_1(this, account);
      binders.put(key, binder);
    } else {
      // Unknown actions cache nothing, so binder stays null and the caller gets no binding.
      ALog.e(this, "unable to map to binder, action: %s", action);
    }
    return binder;
  }

  private boolean isValidAccount(Account account) {
    AccountManager am = AccountManager.get(this);
    Account[] existingAccounts = am.getAccountsByType("com.calvotro.account");

    for (Account existingAccount : existingAccounts) {
      if (existingAccount.equals(account)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void onAccountsUpdated(Account[] accounts) {

  }
}
