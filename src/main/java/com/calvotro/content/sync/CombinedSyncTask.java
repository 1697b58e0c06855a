/*
 * Downloads server changes for each sync table in one of two modes, chosen by the
 * syncTaskIsBackfill extra. A regular sync pages forward from the stored sync token until the
 * server's mostRecent token is reached. A backfill makes one request per table using the stored
 * since and before tokens, then schedules an alarm for the next request. syncUpdates sends the
 * query, applies each returned JSON object as a replace or a delete chosen by the subclass, and
 * notifies a content URI per changed id. Backfill state lives in SyncProvider rows in mDatabase.
 */
package com.calvotro.content.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public abstract class CombinedSyncTask extends SyncTask {
  public static final String TAG = CombinedSyncTask.class.getSimpleName();

  public static final String QPARAM_INCLUDE_DELETED = "includeDeleted";

  public static final String QPARAM_IS_BACKFILL = "backfillRequest";
  public static final String QPARAM_FIRST_BACKFILL = "startBackfillFlag";

  public static final String KEY_HEADER_PREFIX = "header-";
  public static final String KEY_BACKFILL_REQUEST_AGAIN_TIMESTAMP = "waitTime";
  public static final String KEY_RESPONSE_CODE = "httpResCode";

  public static final String SYNC_TASK_IS_BACKFILL = "syncTaskIsBackfill";
  public static final String PARCELABLE_BACKFILL_INTENT = "backfillIntent";
  /**
   * Lower bound, in milliseconds (15 seconds), on how far ahead the backfill alarm is set; earlier
   * times are moved to now plus this amount.
   */
  private static final long MIN_BACKFILL_BACKOFF_TIME = 15000;

  public enum SyncResultType {
    REPLACE, DELETE
  }

  public CombinedSyncTask() {
    super();
  }

  public CombinedSyncTask(boolean useTransaction) {
    super(useTransaction);
  }

  @Override
  public void syncDownload(Bundle extras) throws IOException {
    // -1 means no next request time was derived in this run, so the value stored in SyncProvider
    // is used instead. It is declared outside the table loop, so a value set for one table carries
    // over to later tables.
    long backfillRequestAgain = -1;
    final List<SyncTable> tables = getSyncTables(extras);
    final boolean isBackfill = extras.getBoolean(SYNC_TASK_IS_BACKFILL, false);
    for (final SyncTable table : tables) {
      // A regular sync repeats until the mostRecent check breaks out; a backfill runs the body
      // once because the while condition is false.
      do {
        String curToken = null;
        String nextToken = null;

        if (!isBackfill) {
          curToken = getSyncToken(table);
          table.isBackfilling = false;
        } else {
          // If the subclass hook rejects the backfill timestamps, the whole download returns at
          // once, skipping alarm scheduling and cache dropping for every table.
          if (!checkAndFixBackfillTimestamps(mDatabase, table.getViewName())) {
            return;
          }
          curToken = SyncProvider.getBackfillSyncTokenSince(mDatabase, table.getViewName());
          nextToken = SyncProvider.getBackfillSyncTokenBefore(mDatabase, table.getViewName());
          table.isBackfilling = true;
        }
        final Map<String, String> meta = syncUpdates(table, curToken, nextToken, isBackfill);
        // syncUpdates always puts modifiedBefore into its returned map, falling back to the range
        // end it used, so this is the end of the range just synced.
        nextToken = meta.get("modifiedBefore");

        if (!isBackfill) {
          setSyncToken(table, nextToken);
        } else {
          String retCode = meta.get(KEY_RESPONSE_CODE);
          // A 499 response ends this table's backfill pass without saving the since token. The
          // next request time is taken from Retry-After in seconds, or else set 24 to 48 hours
          // ahead, since nextInt(25) yields 0 to 24 extra hours.
          if (retCode != null && Integer.valueOf(retCode) == 499) {
            String retryAfter = meta.get(KEY_HEADER_PREFIX + "Retry-After");
            if (retryAfter != null) {
              backfillRequestAgain = System.currentTimeMillis() + Long.valueOf(retryAfter) * 1000;
            } else {
              backfillRequestAgain =
                  System.currentTimeMillis()
                      + TimeUnit.HOURS.toMillis(new Random().nextInt(25) + 24);
              ALog.e(this, "got 499 without retry after, backfillRequestAgain: %d",
                  backfillRequestAgain);
            }
            break;
          }
          // Moves the backfill since token forward so the next backfill request continues where
          // this one ended.
          SyncProvider.setBackfillSyncTokenSince(mDatabase, table.getViewName(), nextToken);

          // waitTime is in seconds and is stored at once; for example, "60" gives now + 60000 ms.
          if (meta.containsKey(KEY_BACKFILL_REQUEST_AGAIN_TIMESTAMP)) {
            backfillRequestAgain =
                System.currentTimeMillis() + Long.valueOf(meta.get(KEY_BACKFILL_REQUEST_AGAIN_TIMESTAMP)) * 1000;
            SyncProvider.setBackfillRequestAgain(mDatabase, table.getViewName(),
                String.valueOf(backfillRequestAgain));
            ALog.d(this, "Meta backfill time: %d; timestamp: %d",
                Long.valueOf(meta.get(KEY_BACKFILL_REQUEST_AGAIN_TIMESTAMP)) * 1000,
                backfillRequestAgain);
          } else {
            // This 30-second default is kept only in memory here; it is stored below if the table
            // is still flagged for backfill.
            backfillRequestAgain = System.currentTimeMillis() + 30000L;
            ALog.d(this, "no backfill time in meta, setting backfill time to default: %d",
                backfillRequestAgain);
          }
        }

        // A missing mostRecent token, or one equal to the range end, ends paging for a regular
        // sync; otherwise the loop runs again from the token just stored. For a backfill, the same
        // condition marks backfill as finished.
        final String lastToken = meta.get("mostRecent");
        // Stop once the most recent token has been reached; only regular syncs keep paging
        if (TextUtils.isEmpty(lastToken) || lastToken.equals(nextToken)) {
          if (isBackfill) {
            SyncProvider.setShouldBackfill(mDatabase, table.getViewName(), "false");
            Counters.instance(getContext()).increment(TAG+".backfill.finished");
          }
          break;
        }
      } while (!isBackfill);

      // This runs after regular syncs too, so any table still flagged for backfill gets an alarm.
      // A missing flag parses as false.
      if (Boolean.valueOf(SyncProvider.getShouldBackfill(mDatabase, table.getViewName()))) {
        final PendingIntent pi = extras.getParcelable(PARCELABLE_BACKFILL_INTENT);
        if (pi != null) {
          if (backfillRequestAgain == -1) {
            // Falls back to the request time stored by an earlier run.
            backfillRequestAgain = Long.valueOf(SyncProvider.getBackfillRequestAgain(mDatabase, table.getViewName()));
          }
          // Times less than 15 seconds away, including times already past, are pushed to now +
          // 15000 ms.
          if (backfillRequestAgain < (System.currentTimeMillis() + MIN_BACKFILL_BACKOFF_TIME)) {
            ALog.d(this, "backfillRequestAgain %d is smaller than min backoff time %d",
                backfillRequestAgain, System.currentTimeMillis() + MIN_BACKFILL_BACKOFF_TIME);
            backfillRequestAgain = System.currentTimeMillis() + MIN_BACKFILL_BACKOFF_TIME;
          }
          SyncProvider.setBackfillRequestAgain(mDatabase, table.getViewName(),
              String.valueOf(backfillRequestAgain));
          final AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
          // RTC_WAKEUP takes a wall-clock time and fires the PendingIntent even if the device is
          // asleep.
          am.set(AlarmManager.RTC_WAKEUP, backfillRequestAgain, pi);
          Counters.instance(getContext()).increment(TAG+".backfill.set_alarm");
        } else {
          ALog.e(this, "supposed to be backfilling, but pendingIntent is null");
        }
      }
    }
    // One timestamp is shared by all tables, so every cache drop uses the same cutoff.
    final long now = System.currentTimeMillis();
    for (final SyncTable table : tables) {
      table.dropCache(mDatabase, now);
    }
  }

  @Override
  public Map<String, String> syncUpdates(SyncTable table, String oldToken, String newToken)
      throws IOException {
    // The three-argument form always runs as a regular, non-backfill sync.
    return syncUpdates(table, oldToken, newToken, false);
  }

  public Map<String, String> syncUpdates(SyncTable table, String curToken, String nextToken,
      boolean isBackfill) throws IOException {
    /* curToken - the end of the current sync state. used to determine if 'clear' should be used.
     * nextToken - the end of the new sync state. */
    final String idType = table.getViewName();

    // The delete flag is false; the override below adds includeDeleted=true to the superclass
    // parameters.
    final Map<String, List<String>> queryParams = queryParams(curToken, nextToken, false);
    // A non-empty token from the API becomes the new range end and is sent as modifiedBefore.
    final String token = mSync.token(idType, queryParams);
    if (!TextUtils.isEmpty(token)) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, String.format(Locale.US, "syncUpdates: token: table=%s: [%s, %s) => %s", idType,
            curToken, nextToken, token));
      }
      queryParams.put("modifiedBefore", new ArrayList<String>());
      queryParams.get("modifiedBefore").add(token);
      nextToken = token;
    }

    boolean isFirstBackfill = false;
    if (isBackfill) {
      // The first-request flag is read from SyncProvider and sent as startBackfillFlag. It is
      // cleared only after a response code of 200.
      isFirstBackfill = Boolean.valueOf(SyncProvider.getBackfillFirst(mDatabase, idType));
      ALog.d(this, String.format(Locale.US, "since: %s, before: %s, firstBackfillRequest: %b",
          curToken, nextToken, isFirstBackfill));
      queryParams.put(QPARAM_IS_BACKFILL, new ArrayList<String>());
      queryParams.get(QPARAM_IS_BACKFILL).add("true");
      queryParams.put(QPARAM_FIRST_BACKFILL, new ArrayList<String>());
      queryParams.get(QPARAM_FIRST_BACKFILL).add(String.valueOf(isFirstBackfill));
      table.isBackfilling = true;
    } else {
      table.isBackfilling = false;
    }
    final SyncApi.QueryResult result = mSync.query(idType, queryParams);
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, String.format(Locale.US, "syncUpdates: query: table=%s: => [%s, %s), %d updates",
          idType, curToken, nextToken, result.getContent().size()));
    }
    // A modifiedBefore from the server overrides the range end, and that new end is what gets
    // returned.
    if (result.getMetadata().containsKey("modifiedBefore")) {
      nextToken = result.getMetadata().get("modifiedBefore");
    }

    // successful first backfill, set !first_backfill
    if (isFirstBackfill && result.getMetadata().containsKey(KEY_RESPONSE_CODE) && Integer.valueOf(result.getMetadata().get(KEY_RESPONSE_CODE)) == 200) {
      SyncProvider.setBackfillFirst(mDatabase, idType, "false");
      Counters.instance(getContext()).increment(TAG+".backfill.first_complete");
    }

    if (!result.getContent().isEmpty()) {
      final List<String> remoteIds = new ArrayList<>();
      // With mUseTransaction, every delete and replace in this page commits together.
      // endTransaction in finally rolls the page back if any step throws before
      // setTransactionSuccessful.
      if (mUseTransaction) {
        mDatabase.beginTransaction();
      }
      try {
        // If there's no starting token, then this is an initial clear...
        if (curToken == null) {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, String.format(Locale.US, "syncUpdates: table=%s: clearing before updates",
                idType));
          }
          // Clear the table before applying the initial update set.
          mDatabase.delete(idType, null, null);
        }

        // getResultType classifies each object; anything not DELETE is replaced. Ids that come
        // back null are neither collected nor notified.
        for (final String remoteJsonObj : result.getContent()) {
          final String id;
          switch (getResultType(remoteJsonObj, idType)) {
            case DELETE:
              id = table.deleteByContent(mDatabase, remoteJsonObj);
              break;

            case REPLACE:
            default:
              id = table.replace(mDatabase, remoteJsonObj);
          }
          if (id != null) {
            remoteIds.add(id);
          }
        }

        if (mUseTransaction) {
          mDatabase.setTransactionSuccessful();
        }
      } finally {
        if (mUseTransaction) {
          mDatabase.endTransaction();
        }
      }

      // Notify of each about every replacement
      for (final String remoteId : remoteIds) {
        // Notifications are sent only after the transaction has ended. For example, id 42 gives
        // <contentUri>/u/42?remote=true.
        final Uri uri =
            table.getContentUri().buildUpon().appendPath("u").appendPath(remoteId)
                .appendQueryParameter("remote", "true").build();
        mContext.getContentResolver().notifyChange(uri, null);
      }
    }
    // The result's metadata is copied into a new map before modifiedBefore is filled in, and only
    // the copy is changed.
    final Map<String, String> returnMeta = new HashMap<>(result.getMetadata());
    if (!returnMeta.containsKey("modifiedBefore")) {
      returnMeta.put("modifiedBefore", nextToken);
    }
    return returnMeta;
  }

  @Override
  protected Map<String, List<String>> queryParams(String since, String to, boolean delete) {
    // Every parameter map built here carries includeDeleted=true, replacing any value the
    // superclass set for that key.
    final Map<String, List<String>> queryParams = super.queryParams(since, to, delete);
    queryParams.put(QPARAM_INCLUDE_DELETED, new ArrayList<String>());
    queryParams.get(QPARAM_INCLUDE_DELETED).add("true");
    return queryParams;
  }

  /**
   * Subclasses classify each downloaded JSON object as REPLACE or DELETE for the given table.
   */
  protected abstract SyncResultType getResultType(String remoteJsonObj, String idType);

  @Override
  public String getSyncToken(SyncTable table, long now) {
    // For tables with a cache column, the token is read as milliseconds and raised to now minus
    // the cache window. For example, now 1,000,000, a window of 600,000 and a stored token of
    // 100,000 return 400,000. Raising the token also clears the should-backfill flag. A missing
    // token counts as 0.
    final String token = SyncProvider.getSyncToken(mDatabase, table.getViewName());

    if (table.getCacheColumn() != null) {
      final long threshold = now - table.getCacheMillis();

      final long curToken;
      if (token != null) {
        curToken = Long.valueOf(token);
      } else {
        curToken = 0L;
      }
      if (curToken < threshold) {
        SyncProvider.setShouldBackfill(mDatabase, table.getViewName(), "false");
        return Long.toString(threshold);
      }
    }
    return token;
  }

  /**
   * Hook called before each backfill request; returning false aborts syncDownload. The default
   * always returns true.
   */
  protected boolean checkAndFixBackfillTimestamps(final SQLiteDatabase database, final String tableName) {
    return true;
  }
}
