/*
 * Serves binds by returning the binder kept for the account carried in each bind intent, creating
 * and caching one per account on first bind; when the service is destroyed, every cached binder is
 * destroyed and the cache is emptied.
 */
package com.calvotro.engine.clover;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.v1.merchant.MerchantIntent;

import java.util.HashMap;
import java.util.Map;

public class CloverService extends Service {

	/**
	 * Keyed by account. Only onBind adds entries and only onDestroy removes them.
	 */
	private final Map<Account, CloverBinder> binders = new HashMap<>();
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		for (CloverBinder binder : binders.values()) {
			binder.destroy();
		}
		binders.clear();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		final Account account = MerchantIntent.getAccount(intent);
		CloverBinder binder = binders.get(account);
		if (binder == null) {
			try {
				binder = new CloverBinder(this, account);
				binders.put(account, binder);
			} catch (IllegalArgumentException e) {
				ALog.e(this, e, "binder creation failed");
				// A failed creation caches nothing, so the bind gets no binder and the next bind
				// for that account tries again.
				return null;
			}
		}
		return binder;
	}

}
