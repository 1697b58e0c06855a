/*
 * Drains a database-backed task queue inside an intent service, run either by a repeating inexact
 * alarm or by an explicit start. Each run reads the merchant token, then either drops one task
 * described by a JSON extra or repeatedly fetches, throttles and executes tasks until a fetch
 * returns none or a task fails. After each batch it calls cleanupTasks and hands a queue status
 * report to a shared background thread so posting it never blocks processing. When the loop ends
 * it broadcasts completion and may sleep on an HTTP 503 before the next intent is handled.
 */
package com.calvotro.engine.io;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calvotro.common.BackoffInterval;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.content.CursorIterable;
import com.calvotro.core.api.QueueStatus;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.engine.providers.TaskQueueProvider;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantApplication;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes the tasks queued in the database; started periodically by an alarm
 */
public class ScheduledTaskService extends FixedQueueIntentService {
  private static final String TAG = "ScheduledTaskService";
  public static final String ACTION = "com.calvotro.intent.action.SCHEDULED_TASK_DONE";
  public static final String QUEUE_STATUS_PATH = "/v2/internal/queue_status";
  /**
   * Static and single-threaded, so status posts from every run go out one at a time in submission
   * order, off the service's worker thread.
   */
  private static final Executor statusExecutor = Executors.newSingleThreadExecutor(new NamingThreadFactory(ScheduledTaskService.class.getName()));

  public static final String ACTION_DROP_ITEM = "com.calvotro.intent.action.DROP_ITEM";
  private static final String DROP_TASK_DATA = "data";

  /**
   * Threshold for status selection: at a queue size of 9 or less, only the first incomplete task
   * is reported, or nothing at all if every task finished on its first try.
   */
  private static final int TASK_SIZE_QUEUE_STATUS_TRIGGER = 9;

  public ScheduledTaskService() {
    super(TAG);
  }

  /**
   * At all times, this will have at most one other item in it which represents future process
   * alarm triggered event
   */
  @Override
  protected int getQueueSize() {
    return 2;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // With no merchant or an empty token the intent is dropped silently, with no completion
    // broadcast and no backoff.
    Merchant merchant = MerchantApplication.getMerchant(this);
    if (merchant == null) {
      return;
    }
    String token = merchant.getToken();

    if (TextUtils.isEmpty(token)) {
      return;
    }

    if (ACTION_DROP_ITEM.equals(intent.getAction())) {
      dropTask(token, intent.getStringExtra(DROP_TASK_DATA));
    } else {
      ALog.d(this, "process task queue %s", new Date());
      // A RuntimeException is only logged so one bad run does not stop the service, but the
      // completion broadcast and backoff at the end of processTaskQueue are then skipped.
      try {
        processTaskQueue(token);
      } catch (RuntimeException exc) {
        ALog.d(this, exc, "Process error");
      }
    }
  }

  private void processTaskQueue(String token) {
    ContentResolver resolver = getContentResolver();
    TaskExecutor executor = new TaskExecutor(getApplicationContext(), resolver);
    // Holds the result of the most recently processed task across all batches; only this final
    // value decides the backoff.
    TaskExecutor.Stats stats = null;
    Counters counters = Counters.instance(this);
    Account account = MerchantApplication.getMerchant(this).getAccount();
    // Keep fetching and processing until the queue is empty or a task fails
    boolean done = false;
    while (!done) {
      CursorIterable<TaskIntentService.NextTask> tasks = null;
      try {
        tasks = TaskIntentService.fetchTasks(resolver, token);
        int queueSize = TaskQueueHelper.getQueueSize(this, account);
        ALog.i(this, "Processing tasks: %s, size: %d (%d)", tasks, queueSize, tasks.size());
        if (tasks.size() > 0) {
          // The first fetched task's modifiedTime is taken as the oldest timestamp for logging,
          // throttling and the status report.
          long oldestModifiedTime = tasks.iterator().next().modifiedTime;
          ALog.i(this, "Oldest timestamp in queue: %d (%.1fs)", oldestModifiedTime, (double)(System.currentTimeMillis() - oldestModifiedTime) / 1000.0);

          TaskIntentService.NextTask firstIncompleteTask = null;
          TaskIntentService.NextTask lastTask = null;
          TaskIntentService.NextTask failedTask = null;
          try {
            // A new throttler per batch, seeded with the queue size and oldest timestamp; throttle
            // runs before each task is executed.
            TaskQueueThrottler waiter = new TaskQueueThrottler(this, queueSize, oldestModifiedTime);
            for (TaskIntentService.NextTask task : tasks) {
              waiter.throttle(task);
              stats = executor.processTask(task, token);
              countResult(counters, stats);
              // A state of -1 marks failure: the batch stops here and the outer loop ends once the
              // batch finishes.
              if (stats.state == -1) {
                ALog.d(this, "Task failed for URI: %s, aborting loop", task.uri);
                failedTask = task;
                break;
              }
              // Incomplete means retried or not in state 2: a task with numTries 1 and state 2 is
              // skipped, while one with numTries 3 is picked.
              if (firstIncompleteTask == null && (task.numTries > 1 || task.state != 2)) {
                firstIncompleteTask = task;
              }
              lastTask = task;
            }
          } finally {
            // Inside finally so cleanup and the status report still happen when processTask or the
            // throttler throws.
            Long newOldestMilliseconds = TaskIntentService.cleanupTasks(resolver, token);
            counters.set("taskqueue.queue.size", queueSize);

            //Report on the task that failed if the loop was aborted
            TaskIntentService.NextTask toUseForStatus;
            // Example: with queueSize 12, no failure and no incomplete task, lastTask is reported;
            // with queueSize 5 and no incomplete task the choice is null and no status is posted.
            if (failedTask != null) {
              toUseForStatus = failedTask;
            } else if (queueSize <= TASK_SIZE_QUEUE_STATUS_TRIGGER || firstIncompleteTask != null) {
              //Report on the first incomplete task, if there is one
              toUseForStatus = firstIncompleteTask;
            } else {
              //Otherwise, once the queue is getting too large, report on the last thing that happened in the queue
              toUseForStatus = lastTask;
            }
            sendQueueStatus(token, queueSize, oldestModifiedTime, toUseForStatus, newOldestMilliseconds);
          }
          // Without a failure another fetch follows; the loop otherwise ends only when a fetch
          // returns zero tasks.
          done = failedTask != null;
        } else {
          done = true;
        }
      } finally {
        // Closes the cursor on every pass, including when an exception escapes the batch.
        if (tasks != null){
          ALog.d(this, "Finished loop, closing tasks: %s", tasks);
          tasks.close();
        }
      }
    }

    sendBroadcast(new Intent(ACTION));
    doBackOff(stats);
  }

  /**
   * Send the status of the queue together with the given task
   */
  private void sendQueueStatus(final String token, int tasksSize, Long oldestModifiedTime, final TaskIntentService.NextTask oldestTask, Long oldestMillisecondsInQueue) {
    if (oldestTask == null) {
      return;
    }
    try {
      ALog.d(this, "Sending queue status, tasks size: %d, oldest timestamp: %s, task ID: %s, task tries: %d"
          , tasksSize, oldestModifiedTime, oldestTask.id, oldestTask.numTries);
      // The request is built on the calling thread, so the task fields are read before the
      // runnable runs later on the executor.
      final QueueStatus.StatusRequest req = QueueStatus.StatusRequest.newInstance(tasksSize, oldestModifiedTime,
          oldestTask.id, oldestTask.uri, oldestTask.numTries, TaskQueueProvider.STATE_TO_STRING.get(oldestTask.state),
          oldestTask.modifiedTime, oldestMillisecondsInQueue);
      statusExecutor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            String url = DeviceService.getDeviceService(ScheduledTaskService.this).buildUrl(QUEUE_STATUS_PATH);
            CloverOkHttpClient.instance(ScheduledTaskService.this).post(url, req, Void.class, token);
          } catch (Exception e) {
            // Posting errors are only logged; a failed report is not retried.
            ALog.d(this, "Error posting queue status: %s", e);
          }
        }
      });
    } catch (Exception ex) {
      ALog.w(this, ex, "Failed sending queue status");
    }
  }

  /**
   * Register a repeating alarm that triggers processing of the task queue
   */
  public static void registerScheduledTaskService(Context context) {
    AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

    Intent intent = new Intent("com.calvotro.intent.action.SCHEDULED_TASK_ALARM");
    intent.putExtra("alarm_message", true);

    // Request code 0 with the same action gives an equal PendingIntent, so registering again
    // replaces the existing alarm instead of adding a second one.
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
    // 15 min
    long intervalMillis = 15 * 60 * 1000;
    long now = SystemClock.elapsedRealtime();
    long firstTime = now + intervalMillis;
    // ELAPSED_REALTIME does not wake the device; the first trigger comes 900000 ms (15 minutes)
    // after now, then roughly every 15 minutes.
    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, intervalMillis, pi);

    // The logged interval is (firstTime - now) / 60000, which is 15.
    ALog.d(ScheduledTaskService.class, "Registering a scheduled task every %s minutes from %s", (firstTime - now) /( 60 * 1000), new Date());
    // Immediately push out all pending tasks
    Intent i = new Intent("com.calvotro.intent.action.SCHEDULED_TASK");
    // Started right away so pending tasks do not wait for the first alarm.
    i.setPackage("com.calvotro.engine");
    context.startService(i);
  }

  private void countResult(Counters counters, TaskExecutor.Stats stats) {
    // One counter per result state, keyed by "taskqueue.request." plus the state's string form.
    counters.increment("taskqueue.request." + TaskQueueProvider.STATE_TO_STRING.get(stats.state));
  }

  /**
   * Generate an intent to drop a certain task
   * @param data data required to drop the task
   */
  public static Intent getDropTaskItent(Context context, String data) {
    Intent intent = new Intent(context, ScheduledTaskService.class);
    intent.setAction(ACTION_DROP_ITEM);
    intent.putExtra(DROP_TASK_DATA, data);
    return intent;
  }

  private void dropTask(String token, String taskData) {
    // A null or empty payload is ignored, and unparseable JSON is only logged.
    if (TextUtils.isEmpty(taskData)) {
      return;
    }
    JSONObject dataJson = null;
    try {
      dataJson = new JSONObject(taskData);
    } catch (JSONException je) {
      ALog.e(this, je, "error parsing json");
    }
    if (dataJson != null) {
      Long taskId = null;
      // The isNull check keeps a missing or null taskId as null, since optLong would yield 0; the
      // drop proceeds if either a taskId or a non-empty requestId is present.
      if (!dataJson.isNull("taskId")) {
        taskId = dataJson.optLong("taskId");
      }
      String requestId = dataJson.optString("requestId");
      if (taskId != null || !TextUtils.isEmpty(requestId)) {
        TaskIntentService.dropTask(getContentResolver(), token, taskId, requestId);
      }
    }
  }

  private void doBackOff(TaskExecutor.Stats stats) {
    if (stats == null) {
      return;
    }
    // When the last task succeeded with state 2, the backoff interval is advanced with SUCCESS and
    // nothing sleeps.
    if (stats.state == -1 && stats.exception != null && stats.exception instanceof JsonHttpClientException) {
      JsonHttpClientException e = (JsonHttpClientException)stats.exception;
      // Only a 503 causes a sleep; other failures just advance the backoff interval with SUCCESS
      // and discard the value.
      boolean thottle = e.getStatusCode() == 503;
      long backoff = -1;

      // Example: a 503 with Retry-After 30 sleeps 30000 ms; a 503 without it sleeps for the
      // interval's next SERVICE_UNAVAILABLE value.
      if (thottle && e.getRetryAfterSeconds() > 0) {
        backoff = e.getRetryAfterSeconds() * 1000L;
      } else {
        backoff = (new BackoffInterval(this, "engine_taskqueue")).getNext(thottle ? BackoffInterval.ServerResult.SERVICE_UNAVAILABLE : BackoffInterval.ServerResult.SUCCESS);
      }
      if (thottle) {
        ALog.i(this, "Backoff sleeping for: %dms ...", backoff);
        // Blocks the service's worker thread, so the next queued intent waits until the sleep
        // ends.
        SystemClock.sleep(backoff);
        ALog.i(this, "Backoff sleep complete");
      }
    } else if (stats.state == 2) {
      (new BackoffInterval(this, "engine_taskqueue")).getNext(BackoffInterval.ServerResult.SUCCESS);
    }
  }
}
