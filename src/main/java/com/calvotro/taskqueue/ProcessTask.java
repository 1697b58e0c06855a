package com.calvotro.taskqueue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Pair;

import java.util.concurrent.Callable;

/**
 * One pass of a queue's processor: sends the unprocessed tasks oldest first through their
 * RequestTask, and records each one's state. A failure worth retrying ends the pass (the
 * processor then backs off); a failure that is not is given up (ABANDONED) and the pass goes on.
 * Returns true when the queue was worked through without such a failure.
 */
class ProcessTask implements Callable<Boolean> {

  /**
   * How many finished tasks the database keeps after a pass.
   */
  static final int KEEP_PROCESSED = 100;

  private final Context context;
  private final TaskQueueDatabase database;
  private final TaskQueueListener listener;

  ProcessTask(Context context, TaskQueueDatabase database, TaskQueueListener listener) {
    this.context = context;
    this.database = database;
    this.listener = listener;
  }

  @Override
  public Boolean call() {
    final String queue = database.getQueueName();
    final Pair<String, String[]> unprocessed = TaskQueueDatabase.createInState(TaskState.UNPROCESSED_STATES);
    try {
      while (true) {
        long id;
        Task task;
        Cursor cursor = database.query(null, unprocessed.first, unprocessed.second, BaseColumns._ID);
        try {
          if (!cursor.moveToFirst()) {
            return true;
          }
          id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
          try {
            task = new Task.Builder().cursor(cursor).build();
          } catch (IllegalArgumentException e) {
            // an unknown method or state name: the row can never be sent
            TaskQueue.e(ProcessTask.class, queue, "unreadable task " + id, e);
            ContentValues values = new ContentValues();
            values.put("state", TaskState.ABANDONED.name());
            update(id, values);
            continue;
          }
        } finally {
          cursor.close();
        }

        int tries = task.tries != null ? task.tries : 0;
        task = update(id, new Task.Builder().task(task).state(TaskState.REQUESTING).tries(tries + 1).updated().build());
        listener.onTaskStateChange(queue, task);

        RequestTask request = RequestTask.newRequestTask(context, task);
        Response response = request != null ? request.call() : new Response(TaskState.ABANDONED, null, false);
        TaskQueue.d(ProcessTask.class, queue, "task %d: %s, retry %b", id, response.state, response.retry);

        TaskState state = response.state == TaskState.FAILED && !response.retry ? TaskState.ABANDONED : response.state;
        task = update(id, new Task.Builder().task(task).state(state).updated().build());
        listener.onTaskStateChange(queue, task);
        if (state == TaskState.FAILED) {
          return false;
        }
        listener.onTaskResult(queue, task, response.result);
      }
    } finally {
      database.trim(KEEP_PROCESSED);
    }
  }

  private Task update(long id, Task task) {
    update(id, task.toValues());
    return task;
  }

  private void update(long id, ContentValues values) {
    database.update(values, BaseColumns._ID + "=?", new String[] { Long.toString(id) });
  }
}
