/*
 * Runs submitted tasks one at a time, in submission order, on a delegate executor. Each queued
 * wrapper calls scheduleNextTask when its task ends, even if the task throws, and scheduleNextTask
 * hands the next queued wrapper to the delegate. Both methods lock this instance to guard the
 * queue and mActiveTask.
 */
package com.calvotro.common.util.concurrent;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
  private final Queue<Runnable> mTaskQueue = new ArrayDeque<Runnable>();
  private final Executor mExecutor;
  private Runnable mActiveTask;

  public SerialExecutor(Executor executor) {
    this.mExecutor = executor;
  }

  @Override
  public synchronized void execute(final Runnable task) {
    mTaskQueue.offer(new Runnable() {
      @Override
      public void run() {
        try {
          task.run();
        } finally {
          scheduleNextTask();
        }
      }
    });
    // Only the first task after an idle period starts the chain here; later tasks wait for the
    // running wrapper to schedule them.
    if (mActiveTask == null) {
      scheduleNextTask();
    }
  }

  protected synchronized void scheduleNextTask() {
    mActiveTask = mTaskQueue.poll();
    if (mActiveTask != null) {
      mExecutor.execute(mActiveTask);
    }
  }
}
