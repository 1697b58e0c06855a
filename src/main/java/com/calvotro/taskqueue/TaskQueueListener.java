package com.calvotro.taskqueue;

/**
 * Told of a queue's changes: a task's new state, a finished task's result and the number of
 * tasks still to be processed. Called on the main thread.
 */
public interface TaskQueueListener {

    void onTaskStateChange(String queue, Task task);

    void onTaskResult(String queue, Task task, String result);

    void onQueueUnprocessedCount(String queue, int unprocessed);
}
