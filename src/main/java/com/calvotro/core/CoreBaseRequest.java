package com.calvotro.core;

/**
 * Base of every request body sent to the server. Utils.updateBaseRequest fills the fields before a
 * request is queued or sent; async and encrypted are set on requests that go through the task
 * queue.
 */
public class CoreBaseRequest {
  public String accountId;
  public Long requestTime;
  public String requestUuid;
  public boolean testing;
  public Boolean async;
  public Boolean encrypted;

  public CoreBaseRequest() {
  }
}
