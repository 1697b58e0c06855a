package com.calvotro.engine.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.util.LoadKey;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.providers.PrintersProvider;
import com.calvotro.engine.push.PushService;

/**
 * Define a sync adapter for the app.
 * <p/>
 * <p>This class is instantiated in {@link EmpSyncService}, which also binds EmployeeSyncAdapter
 * to the system.
 * <p/>
 * <p>The system calls onPerformSync() via an RPC call through the IBinder object supplied by
 * EmpSyncService.
 */
public class EmployeeSyncAdapter extends AbstractThreadedSyncAdapter {

  /**
   * Set up the sync adapter
   */
  public EmployeeSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  /*
   * Specify the code you want to run in the sync adapter. The entire
   * sync adapter runs in a background thread, so you don't have to set
   * up your own background processing.
   */
  @Override
  public void onPerformSync(Account account, Bundle ignored, String syncType, ContentProviderClient provider, SyncResult result) {
    // The account's auth token selects the merchant. With no match the sync ends without recording
    // any error.
    EngineMerchantImpl merchant = MerchantFactory.getByToken(getContext(), AccountAuthenticator.getAuthToken(getContext(), account));

    if (merchant == null) {
      return;
    }

    try {
      // The syncing flag is always cleared in finally, however the steps exit.
      merchant.setSyncing(true);
      // Steps run in order, and the first failure skips all later ones.
      merchant.syncEmployees();
      merchant.syncProperties();
      merchant.syncDeviceProperties();
      merchant.syncServiceCharges();
      merchant.syncAdditionalCharges();
      PrintersProvider.sync(getContext(), merchant);
      LoadKey.start(getContext(), merchant.getId(), false);
      PushService.connected(getContext());
    } catch (JsonHttpClientException ex) {
      ALog.i(this, ex, "onPerformSync(): server error, aborting employee sync");
      result.stats.numIoExceptions++;
      if (ex.getRetryAfterSeconds() > 0) {
        // delayUntil is in seconds, hence the division. For example, now = 5,000,000 ms and
        // Retry-After 30 gives 5030.
        result.delayUntil = System.currentTimeMillis() / 1000 + ex.getRetryAfterSeconds();
      }
    } catch (NetworkErrorException ex) {
      ALog.i(this, ex, "onPerformSync(): network error, aborting sync");
      result.stats.numIoExceptions++;
    } catch (Exception e) {
      ALog.e(this, e, "Exception");
      // Anything else counts as a parse exception, which SyncResult treats as a hard error. The
      // I/O counts above are soft errors.
      result.stats.numParseExceptions++;
    } finally {
      merchant.setSyncing(false);
    }
  }
}
