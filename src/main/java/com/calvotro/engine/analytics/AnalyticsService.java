/*
 * Uploads stored analytics for one account in batches of up to LIMIT rows. Each intent carries an
 * account and a force flag. The loop reads the oldest rows, parses their JSON into AnalyticMessage
 * objects, posts them with the merchant's token, deletes every row up to the last id read, then
 * sleeps for a throttle delay. Without force, a batch smaller than LIMIT ends the run, so
 * provider-triggered runs send only full batches while receiver-triggered runs also send the
 * remainder. getActionForException decides whether a failed post still deletes its batch (ABANDON)
 * or stops the run and keeps the rows (ABORT).
 */
package com.calvotro.engine.analytics;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;

import com.calvotro.common.AppException;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.analytics.AnalyticsContract;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.message.AnalyticMessage;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common.util.Utils;
import com.calvotro.core.api.performance.requests.AnalyticsRequest;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.util.Platform2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AnalyticsService extends IntentService {
  public static final String EXTRA_ACCOUNT = "account";
  public static final String EXTRA_FORCE = "force";

  /**
   * Serves both as the batch size here and as the stored-row threshold at which AnalyticsProvider
   * starts this service.
   */
  static final int LIMIT = 25;

  public static void start(Context context, Account account, boolean force) {
    Intent intent = new Intent(context, AnalyticsService.class);
    intent.putExtra(AnalyticsService.EXTRA_ACCOUNT, account);
    intent.putExtra(AnalyticsService.EXTRA_FORCE, force);
    context.startService(intent);
  }

  public AnalyticsService() {
    super(AnalyticsService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Without a network connection the intent is dropped and every row stays stored for a later
    // run.
    if (!Utils.isNetworkConnected(this)) {
      return;
    }

    Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
    if (account == null) {
      ALog.w(this, "no account extra");
      return;
    }
    Merchant merchant = MerchantFactory.getByAccount(this, account);
    boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);

    Uri batchUri = AnalyticsContract.Analytics.contentUriWithAccount(account);
    // The total is read once before the loop, so the throttle delay stays fixed for the whole run
    // even as batches are deleted.
    long totalCount = getCount(account);
    ALog.d(this, "total count: %s", totalCount);

    for (;;) {
      // A cursor for iterating over collected analytics.
      Cursor c = getContentResolver().query(batchUri, null, null, null, "_id" + " ASC" + " LIMIT " + LIMIT);
      if (c == null) {
        break;
      }

      AnalyticsRequest request = new AnalyticsRequest();
      int count;
      long lastId;
      try {
        count = c.getCount();
        // Example: with 10 rows stored, a run with force false stops here, while a forced run
        // sends those 10.
        if (count == 0 || (count < LIMIT && !force)) {
          break;
        }
        else {
          ALog.d(this, "processing batch, batch count: %s", count);
        }

        // Collect this query into AnalyticInfo
        List<AnalyticMessage> messages = new ArrayList<>();
        int columnIndex_ID = c.getColumnIndex("_id");
        int columnIndex_JSON = c.getColumnIndex("json");
        // The cursor is in ascending _id order, so lastId ends as the batch's highest id. Rows
        // whose JSON fails to parse still advance lastId, so they are deleted with the batch.
        lastId = 0;
        while(c.moveToNext()) {
          lastId = c.getLong(columnIndex_ID);
          try {
            messages.add(AnalyticMessage.fromJson(c.getString(columnIndex_JSON)));
          }
          catch (Exception e) {
            if (!ALog.isExpectedIoException(e)) {
              ALog.e(this, e, "failed to parse analytics message: %s", lastId);
            }
          }
        }
        request.analytics = AnalyticMessage.toAnalyticInfos(messages);

      } finally {
        c.close();
      }

      // Try to make the requests, one at a time.
      final String url = DeviceService.getDeviceService(this).buildUrl("/v2/internal/analytics");
      try {
        CloverOkHttpClient.instance(this).post(url, request, Void.class, merchant.getToken());
      } catch (Exception e) {
        Counters.instance(this).increment(".analytics.post.err" + e.getClass().getSimpleName());
        // ABANDON only logs and falls through, so the batch is deleted and dropped. ABORT leaves
        // the rows stored for a later run.
        Action action = getActionForException(e);
        if (action == Action.ABANDON) {
          ALog.e(this, e, "failed to send analytics");
        } else if (action == Action.ABORT) {
          break;
        }
      }

      // delete the processed batch (may throw exceptions)
      int deleted = 0;
      try {
        // Deleting by an id bound rather than by row list keeps rows inserted during the post,
        // because AUTOINCREMENT gives them higher ids.
        deleted = getContentResolver().delete(batchUri, "_id" + "<=" + lastId, null);
      }
      catch (Exception e) {
        if (!ALog.isExpectedIoException(e)) {
          ALog.e(this, e, "failed to delete reported analytics");
        }
        break;
      }
      // If the delete removed a different number of rows than were sent, the loop stops rather
      // than continuing to re-query.
      if (deleted != count) {
        ALog.e(this, "deleted analytics does not match query count (%s vs. %s)", deleted, count);
        break;
      }

      // Crude throttle loop.
      final long throttleDelay = computeThrottleDelay(totalCount);
      ALog.d(this, "throttle delay: %sms", throttleDelay);
      if (throttleDelay > 0) {
        SystemClock.sleep(throttleDelay);
      }
    }
  }

  /**
   * Worked values: 50 rows gives 0 ms, 500 gives 500 ms, and 5000 gives 1000 ms. A non-Clover
   * platform adds 200 ms, so 5000 rows there gives 1200 ms.
   */
  private long computeThrottleDelay(long totalCount) {
    long throttleDelay = 0;
    if (totalCount > 100) {
      throttleDelay = 500;
      if (totalCount > 1000) {
        throttleDelay = 1000;
      }
    }
    // Non-Clover devices wait a bit longer between batches.
    if (!Platform2.isClover()) {
      throttleDelay += 200;
    }
    return throttleDelay;
  }

  /**
   * Returns the row count from a count(*) query, or 0 when the cursor is null or empty.
   */
  public int getCount(Account account) {
    Uri contentUri = AnalyticsContract.Analytics.contentUriWithAccount(account);
    ContentResolver cr = getContentResolver();
    Cursor c = null;
    int count = 0;
    try {
      c = cr.query(contentUri, new String[] { "count(*) AS count" }, null, null, null);
      if (c != null && c.moveToFirst()) {
        count = c.getInt(0);
      }
    }
    finally {
      if (c != null) {
        c.close();
      }
    }
    return count;
  }

  public enum Action { ABANDON, ABORT };
  /**
   * An HTTP 4xx status maps to ABANDON, for example 404/100 == 4; any other status maps to ABORT,
   * for example 503/100 == 5. RemoteException maps to ABANDON and NetworkErrorException to ABORT.
   * AppException maps to ABORT only when its cause is an IOException. Any other exception maps to
   * ABANDON.
   */
  public static Action getActionForException(Throwable e) {
    if (e instanceof JsonHttpClientException) {
      if (((JsonHttpClientException) e).getStatusCode()/100 ==4) {
        return Action.ABANDON;
      }
      return Action.ABORT;
    }
    if (e instanceof RemoteException) {
      return Action.ABANDON;
    }
    if (e instanceof NetworkErrorException) {
      return Action.ABORT;
    }
    if (e instanceof AppException) {
      if (e.getCause() instanceof IOException) {
        return Action.ABORT;
      }
      return Action.ABANDON;
    }
    return Action.ABANDON;
  }
}
