/*
 * Reports a queue's health: the number of items, the oldest entry time, details of one task and a
 * cleanup count. StatusRequest adds a QueueStatus as its health field on top of CoreBaseRequest,
 * and newInstance builds both in one call from the raw values.
 */
package com.calvotro.core.api;

import com.calvotro.core.CoreBaseRequest;

public class QueueStatus {

  /**
   * Primitive, so it defaults to 0; the other fields are boxed and stay null unless set.
   */
  public int itemsInQueue;
  public Long oldestTimeStampInQueue;
  public Long taskId;
  public String taskUri;
  public Integer taskNumTries;
  public String taskState;
  public Long taskModifiedTime;
  public Long cleanupCount;

  public static class StatusRequest extends CoreBaseRequest {
    public QueueStatus health;

    /**
     * Copies each argument into a fresh QueueStatus, and nullable arguments pass through as null.
     */
    public static StatusRequest newInstance(int itemsInQueue, Long oldestTimeStampInQueue, Long taskId, String taskUri, Integer taskNumTries, String taskState, Long taskModifiedTime, Long cleanupCount) {
      StatusRequest request       = new StatusRequest();
      request.health = new QueueStatus();
      request.health.itemsInQueue = itemsInQueue;
      request.health.oldestTimeStampInQueue = oldestTimeStampInQueue;
      request.health.taskId = taskId;
      request.health.taskUri = taskUri;
      request.health.taskNumTries = taskNumTries;
      request.health.taskState = taskState;
      request.health.taskModifiedTime = taskModifiedTime;
      request.health.cleanupCount = cleanupCount;
      return request;
    }
  }
}
