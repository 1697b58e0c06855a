package com.calvotro.core.api;

import com.calvotro.core.CoreBaseRequest;

/**
 * A notification an app sends to its copies on the merchant's devices.
 */
public class AppNotification {
  public String appEvent;
  public String payload;

  public AppNotification() {
  }

  public AppNotification(String appEvent, String payload) {
    this.appEvent = appEvent;
    this.payload = payload;
  }

  public static class SendRequest extends CoreBaseRequest {
    public AppNotification notification;

    public SendRequest() {
    }

    public SendRequest(AppNotification notification) {
      this.notification = notification;
    }
  }
}
