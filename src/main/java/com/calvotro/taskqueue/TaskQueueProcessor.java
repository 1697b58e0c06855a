/*
 * Runs a background loop for one queue. Each pass processes tasks, posts the unprocessed count to
 * the listener, then sleeps for a backoff interval. The first call to start submits the loop and
 * later calls only wake it. trigger and stop both signal the pause monitor, and stop also clears
 * the running flag so the loop ends after its current wait.
 */
package com.calvotro.taskqueue;

import android.content.Context;

import com.calvotro.common.BackoffInterval;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class TaskQueueProcessor {
  private static final String TAG = "taskqueue";

  private final Context context;
  private final TaskQueueDatabase database;
  private final ExecutorService executor;
  private final TaskQueueListener listener;

  /**
   * Set by start and cleared by stop. The loop checks it once per pass, so a stop takes effect
   * only after the pass in progress finishes.
   */
  private boolean running = false;
  private Future future = null;

  private Object pause = new Object();
  private boolean triggered = false;

  TaskQueueProcessor(Context context, TaskQueueDatabase database, TaskQueueListener listener) {
    // With the default single-thread executor, all passes run one after another on one background
    // thread.
    this(context, database, Executors.newSingleThreadExecutor(), listener);
  }

  TaskQueueProcessor(Context context, TaskQueueDatabase database, ExecutorService executor, TaskQueueListener listener) {
    this.context = context;
    this.database = database;
    this.listener = listener;

    this.executor = executor;
  }

  void start() {
    TaskQueue.d(getClass(), database.getQueueName(), "starting ...");
    // A second start submits no new loop; it wakes the existing one so pending tasks run without
    // waiting out the interval.
    if (running) {
      TaskQueue.d(getClass(), database.getQueueName(), "already started, triggering ...");
      trigger();
    } else {
      running = true;
      future = executor.submit(new Runnable() {
        @Override
        public void run() {
          while (running) {
            TaskQueue.d(TaskQueueProcessor.class, database.getQueueName(), "running ...");
            boolean success = new ProcessTask(context, database, listener).call();
            TaskQueue.d(TaskQueueProcessor.class, database.getQueueName(), "process task success? %b", success);
            // Counted after every pass, whether or not it succeeded, over PENDING, REQUESTING and
            // FAILED tasks.
            int count = database.getCount(TaskState.UNPROCESSED_STATES);
            postUnprocessedCount(listener, database.getQueueName(), count);
            TaskQueue.d(TaskQueueProcessor.class, database.getQueueName(), "unprocessed count: %d", count);

            // wait for the backoff interval (or a trigger) before the next run
            long interval = new BackoffInterval(context, database.getQueueName() + "_" + TAG).getNext(success);
            // Backoff state is keyed by the queue name joined to the tag, so queue "uploads" uses
            // "uploads_taskqueue", and getNext is given this pass's success flag.
            TaskQueue.d(TaskQueueProcessor.class, database.getQueueName(), "waiting for interval: %d", interval);
            // wait() needs the pause monitor held. A trigger sent while a pass is running has no
            // waiter, so it is remembered and the next pass starts at once.
            synchronized (pause) {
              try {
                if (!triggered) {
                  pause.wait(interval);
                }
                // One trigger causes at most one early pass. If the wait is interrupted, this
                // reset is skipped, the exception is only printed, and the loop goes on.
                triggered = false;
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
            TaskQueue.d(TaskQueueProcessor.class, database.getQueueName(), "finished waiting");
          }
        }
      });
    }
  }

  void trigger() {
    TaskQueue.d(TaskQueueProcessor.class, database.getQueueName(), "triggering ...");
    synchronized (pause) {
      triggered = true;
      pause.notifyAll();
    }
  }

  void stop() {
    TaskQueue.d(TaskQueueProcessor.class, database.getQueueName(), "stopping ...");
    // The flag is cleared before the trigger so the woken loop sees false at its while check and
    // exits; the executor is not shut down.
    running = false;
    trigger();
  }

  /**
   * The listener runs on TaskQueue.handler's thread, not the executor thread, so it receives the
   * values captured when the post was made.
   */
  private static void postUnprocessedCount(final TaskQueueListener listener, final String queue, final int size) {
    TaskQueue.handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onQueueUnprocessedCount(queue, size);
      }
    });
  }
}
