/*
 * Runs a sync request after a random delay of about one second. For the inventory authority, it
 * first syncs inventory directly, counting failures without stopping. For every authority, it then
 * marks the merchant as syncing and asks the content provider to run "sync" through call. The
 * provider's returned SyncResult is merged into the framework's. Cancellations are only logged,
 * and the stack is dumped when debug logging is on.
 */
package com.calvotro.engine.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common2.LogConfig;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;

import java.util.Date;

/**
 * Defines a SyncAdapter.  Note that there are tons of methods that get called by Android, even though they are
 * public, they aren't documented and we shouldn't call them ourselves.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

  public SyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  @Override
  public void onSyncCanceled() {
    super.onSyncCanceled();
    ALog.d(SyncAdapter.class, "Sync was canceled");
    // Logs each frame of the calling thread's stack, but only when LogConfig.DEBUG is set.
    if (LogConfig.DEBUG) {
      final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      for (int iEle = 0; iEle < stackTrace.length; iEle++) {
        ALog.d(SyncAdapter.class, stackTrace[iEle].toString());
      }
    }
  }

  /* This method is new for API 16, but should only be called for API 17 or later
   */
  @Override
  public void onSyncCanceled(Thread thread) {
    super.onSyncCanceled(thread);
    final String name = thread.getName();
    ALog.d(SyncAdapter.class, "Sync was canceled on thread: + " + name);
    if (LogConfig.DEBUG) {
      final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      for (int iEle = 0; iEle < stackTrace.length; iEle++) {
        ALog.d(SyncAdapter.class, stackTrace[iEle].toString());
      }
    }
  }

  @SuppressLint("NewApi")
  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
      SyncResult syncResult) {
    ALog.d(this, "onPerformSync of SyncAdapter called at %s", new Date(System.currentTimeMillis()));

    // wait 1 to 1.5 seconds before starting sync
    try {
      // Math.random() gives a value in [0,1), so the sleep is 1000 to 1499 ms. For example, 0.3
      // gives 150 + 1000 = 1150 ms.
      int sleepTime = (int) (Math.random()*500) + 1000;
      Thread.sleep(sleepTime);
    } catch (InterruptedException e) {
      ALog.e(SyncAdapter.class, "Thread was interrupted while processing sync request");
      // Restores the interrupt flag. The sync still carries on.
      Thread.currentThread().interrupt();
    } 

    if ("com.calvotro.inventory".equals(authority)) {
      try {
        ItemDbHelper.syncInventory(getContext(), account);
      } catch (JsonHttpClientException jhce) {
        ALog.i(this, jhce, "onPerformSync(): server error, aborting syncInventory()");
        ++syncResult.stats.numIoExceptions;
        if (jhce.getRetryAfterSeconds() > 0) {
          // delayUntil is in seconds since the epoch, so milliseconds are divided by 1000. With a
          // retry of 30 s at 1,000,000 s, the delay runs until 1,000,030.
          syncResult.delayUntil = System.currentTimeMillis() / 1000 + jhce.getRetryAfterSeconds();
        }
      } catch (NetworkErrorException nee) {
        ALog.i(this, nee, "onPerformSync(): network error, aborting syncInventory()");
        ++syncResult.stats.numIoExceptions;
      } catch (Exception e) {
        ALog.e(this, e, "Exception");
        // Any other failure is counted as a parse error rather than an IO error. The provider sync
        // below still runs.
        ++syncResult.stats.numParseExceptions;
      }
    }

    EngineMerchantImpl merchant = MerchantFactory.getByAccount(getContext(), account);
    // The syncing flag is set before the provider call and cleared in finally, so it is reset even
    // when the call throws.
    merchant.setSyncing(true);
    try {
      // The provider gets the account and the framework's SyncResult. It is expected to return a
      // SyncResult under the same "result" key.
      extras.putParcelable("account", account);
      extras.putParcelable("result", syncResult);
      Bundle result;
      if (Build.VERSION.SDK_INT == 16) {
        //In API 16, we can't call provider.call, so we have to go get a new contentResolver
        Uri uri = Uri.parse("content://"+authority);
        result = getContext().getContentResolver().call(uri, "sync", authority, extras);
      } else {
        result = provider.call("sync", authority, extras);
      }
      if (result != null) {
        // Only numIoExceptions and delayUntil are merged, and the later delay wins. For example,
        // max(0, 1,000,030) gives 1,000,030. A missing "result" throws and is counted in the catch
        // below.
        final SyncResult r = (SyncResult)result.getParcelable("result");

        syncResult.stats.numIoExceptions += r.stats.numIoExceptions;
        syncResult.delayUntil = Math.max(syncResult.delayUntil, r.delayUntil);
      }
    } catch (Exception e) {
      ALog.e(this, e, "Sync exception");
      // Any failure here adds one IO exception, which the framework treats as a soft error.
      ++syncResult.stats.numIoExceptions;
    } finally {
      merchant.setSyncing(false);
    }
  }

}
