/*
 * Holds one websocket push event: a status code, an optional payload of type T, and a weak
 * reference to the messenger it came from. The reference lets reply answer on the same socket
 * without keeping the messenger alive. Once the messenger has been collected, reply silently drops
 * the response.
 */
package com.calvotro.engine.push;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

public class PushEvent<T> {
  /**
   * Limits status values to the five constants below, checked by lint only, since the annotation
   * has source retention.
   */
  @IntDef({OPEN, MESSAGE_STRING, MESSAGE_BYTES, CLOSING, CLOSED})
  @Retention(RetentionPolicy.SOURCE)
  public @interface Status {}

  public static final int OPEN = 0;
  public static final int MESSAGE_STRING = 1;
  public static final int MESSAGE_BYTES = 2;
  public static final int CLOSING = 3;
  public static final int CLOSED = 4;

  private @Status
  int status;

  private T data;
  private WeakReference<RxWebSocket.RxWebSocketMessenger> rxWebSocketRef;

  public PushEvent(@Status int status, @NonNull RxWebSocket.RxWebSocketMessenger rxWebSocket) {
    this.status = status;
    this.rxWebSocketRef = new WeakReference<>(rxWebSocket);
  }

  public PushEvent(@Status int status, T data, @NonNull RxWebSocket.RxWebSocketMessenger rxWebSocket) {
    this(status, rxWebSocket);
    this.data = data;
  }

  public @Status
  int getStatus() {
    return status;
  }

  public T getData() {
    return data;
  }

  /**
   * The reference is read twice, so send can still be skipped or fail if the messenger is
   * collected between the check and the call.
   */
  public void reply(String responseString) {
    if (rxWebSocketRef != null && rxWebSocketRef.get() != null) {
      rxWebSocketRef.get().send(responseString);
    }
  }
}
