/*
 * Hands out one binder per pair of account and intent action, caching them so that repeated binds
 * with the same pair return the same instance. onBind takes the account from the intent, returns
 * null when there is none, and asks EmployeeBinderFactory for a binder on a cache miss. onDestroy
 * calls destroy on every cached binder and then empties the map.
 */
package com.calvotro.engine.employee;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Pair;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.v1.employee.EmployeeIntent;

import java.util.HashMap;
import java.util.Map;

public class EmployeeService extends Service {
    /**
     * Pair.equals compares both members, so binds for the same account with different actions get
     * different binders.
     */
    private final Map<Pair<Account, String>, EmployeeBinder> binders =
            new HashMap<Pair<Account, String>, EmployeeBinder>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Pair<Account, String> accountAndName : binders.keySet()) {
            EmployeeBinder binder = binders.get(accountAndName);
            binder.destroy();
        }
        binders.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        EmployeeBinder binder = null;

        Account account = EmployeeIntent.getAccount(intent);
        if (account == null)
            return null;

        String action = intent.getAction();

        Pair<Account,String> accountAndName = new Pair<Account,String>(account, action);
        binder = binders.get(accountAndName);
        if (binder == null) {
            try {
                binder = EmployeeBinderFactory.getBinder(this, account, action);
                binders.put(accountAndName, binder);
            } catch (IllegalArgumentException e) {
                ALog.e(this, e, "binder creation failed");
            }
        }
        return binder;
    }
}
