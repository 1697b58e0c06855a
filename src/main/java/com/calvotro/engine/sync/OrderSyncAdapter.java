/*
 * Handles a framework sync request without doing the sync itself. It first asks the content
 * provider for the sync authority whether a sync should run. If the answer is yes, it queues one
 * SYNC or BACKFILL_SYNC task in TaskQueueHelper, keyed by a content URI for that authority. No
 * task is added if a matching queued task with state 0 already exists for the same URI.
 */
package com.calvotro.engine.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.sdk.util.CloverAccount;

import java.util.Date;
import java.util.Locale;

public class OrderSyncAdapter extends AbstractThreadedSyncAdapter {


  /**
   * When this extra is true, the adapter queues a backfill task instead of a regular sync.
   */
  public static final String KEY_BACKFILL = "isBackfill";

  /**
   * The selection matches queue rows with state 0, method SYNC and a uri equal to the bound
   * argument. It is formatted once in Locale.US so the %d value is not localized.
   */
  private static final String SYNC_QUERY = String.format(Locale.US,
      "%s = %d AND %s = '%s' AND %s = ?",
      "state", 0,
      "method", TaskQueueHelper.Method.SYNC,
      "uri");

  private static final String BACKFILL_SYNC_QUERY = String.format(Locale.US,
      "%s = %d AND %s = '%s' AND %s = ?",
      "state", 0,
      "method", TaskQueueHelper.Method.BACKFILL_SYNC,
      "uri");

  /**
   * Creates the OrderSyncAdapter
   *
   * @param context The Context for this Service
   * @param autoInitialize See {@link AbstractThreadedSyncAdapter#AbstractThreadedSyncAdapter(Context, boolean)}
   */
  public OrderSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  @SuppressLint("NewApi")
  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
      SyncResult syncResult) {
    ALog.d(this, "onPerformSync of SyncAdapter called at %s", new Date(System.currentTimeMillis()));

    // The sync itself is not run here; a sync task is queued in the TaskQueueHelper instead

    try {



      Uri.Builder uriBuilder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority);
      if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {
        uriBuilder.appendQueryParameter(ContentResolver.SYNC_EXTRAS_UPLOAD, "true");
      }
      final Uri uniqueRowUri = uriBuilder.build();

      // The provider receives the caller's extras bundle, changed to carry the account from
      // CloverAccount rather than the account passed to this method.
      extras.putParcelable("account", CloverAccount.getAccount(getContext()));
      Bundle result = getContext().getContentResolver()
          .call(uniqueRowUri, "shouldSyncBasedOnToken", authority, extras);

      // A null result would throw at this point and end in the catch below, so no task is queued.
      if (!result.getBoolean("result")) {
        return;
      }

      final String query;
      final TaskQueueHelper.Method method;
      if (!extras.getBoolean(KEY_BACKFILL, false)) {
        method = TaskQueueHelper.Method.SYNC;
        query = SYNC_QUERY;
      } else {
        method = TaskQueueHelper.Method.BACKFILL_SYNC;
        query = BACKFILL_SYNC_QUERY;
      }

      if (!TaskQueueHelper.queueContains(getContext(), account, query, new String[]{uniqueRowUri.toString()})) {

        TaskQueueHelper.addBlocking(
            this.getContext(),
            account,
            (String) null, // type
            uniqueRowUri.toString(),
            0, // time
            null, // values
            method,
            false // retry
        );

      } else {
        Log.d(OrderSyncAdapter.class.getSimpleName(), String.format(Locale.US, "did not add to task queue, method: %s", method.toString().toLowerCase()));
      }
    }
    catch (Exception e) {
      // Every failure is only logged. syncResult is left untouched, so the framework sees no
      // error.
      ALog.e(this, e, "Sync exception");
    }
  }
}
