/*
 * Places Task rows into the requests content provider for the current account and then starts the
 * engine's scheduled-task service so that it processes them. insert() does this on the calling
 * thread; insertAsync() hands the same work to one shared background thread, so async inserts run
 * one at a time in submission order.
 */
package com.calvotro.common.engine;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.sdk.util.CloverAccount;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class TaskQueue {
  public static final Uri CONTENT_URI = Uri.parse("content://com.calvotro.requests/tasks");

  private static TaskQueue instance = null;

  /**
   * Lazily creates the single instance; synchronized so concurrent first calls cannot build two.
   */
  public synchronized static TaskQueue getInstance() {
    if (instance == null) {
      instance = new TaskQueue();
    }
    return instance;
  }

  /**
   * Static and single-threaded, so every TaskQueue user shares one serial worker.
   */
  private static final ExecutorService sExecutorService = Executors.newSingleThreadExecutor(new NamingThreadFactory("EngineTaskQueueClient"));

  private TaskQueue() {
  }

  /**
   * Starts the service only when the provider insert returns a row URI, and reports that result.
   */
  public boolean insert(Context context, Task task) {
    if (insertImpl(context, task)) {
      startQueueService(context);
      return true;
    }
    return false;
  }

  /**
   * Exceptions are logged with the task's uri and rethrown inside the worker, so the caller of
   * insertAsync never sees them.
   */
  public void insertAsync(final Context context, final Task t) {
    sExecutorService.submit(new Runnable() {
      @Override
      public void run() {
        try {
          insert(context, t);
        } catch (Exception e) {
          ALog.e(this, e, "failed for uri: %s", t.uri);
          throw e;
        }
        // When more tasks are still waiting in the executor, the extra start is skipped and left
        // to a later run; this check only applies when the executor is a ThreadPoolExecutor.
        int count = 0;
        if (sExecutorService instanceof ThreadPoolExecutor) {
          BlockingQueue<Runnable> queue = ((ThreadPoolExecutor)sExecutorService).getQueue();
          count = queue != null ? queue.size() : 0;
        }
        if (count > 0) {
          return;
        }
        startQueueService(context);
      }
    });
  }

  /**
   * Requires an account; its name and type are passed as query parameters so the provider can
   * scope the row.
   */
  private boolean insertImpl(Context context, Task task) {
    Account account = CloverAccount.getAccount(context);
    ContentValues values = task.toValues(context, account);
    Uri uri = CONTENT_URI.buildUpon()
        .appendQueryParameter("account_name", account.name)
        .appendQueryParameter("account_type", account.type)
        .build();
    return context.getContentResolver().insert(uri, values) != null;
  }

  /**
   * Setting the package targets the engine app directly, because Android rejects implicit intents
   * for starting services.
   */
  private void startQueueService(Context context) {
    context.startService(new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine"));
  }
}
