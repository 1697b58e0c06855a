package com.calvotro.engine.push;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import okhttp3.WebSocket;

/**
 * Event object that holds:
 * <p>
 *   status, current state of the websocket, see below
 *   websocket, parameter given by the OkHttp library for responding to events
 *   code, possibly a code for error or closing
 *   message, message from the server
 *
 * Supported statuses:
 *
 * @see #OPEN
 * @see #MESSAGE_STRING
 * @see #MESSAGE_BYTES
 * @see #CLOSING
 * @see #CLOSED
 * @see #ERROR
 */

public class SocketEvent<T> {

  /**
   * These are the raw status numbers RxWebSocket emits and RxPushService switches on; renumbering
   * them breaks both.
   */
  public static final int OPEN = 0;
  public static final int MESSAGE_STRING = 1;
  public static final int MESSAGE_BYTES = 2;
  public static final int CLOSING = 3;
  public static final int CLOSED = 4;
  public static final int ERROR = 5;

  /**
   * Source retention only: the annotation marks parameters for readers and lint, with no runtime
   * check.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface STATUS {
  }

  private final int status;
  private final T message;
  private final WebSocket webSocket;
  private final int code;

  public SocketEvent(WebSocket websocket, @STATUS int status, T message) {
    this.status = status;
    this.webSocket = websocket;
    this.message = message;
    // -1 means no code was given.
    this.code = -1;
  }

  public SocketEvent(WebSocket websocket, @STATUS int status, int code, T message) {
    this.status = status;
    this.webSocket = websocket;
    this.message = message;
    this.code = code;
  }

  public WebSocket webSocket() {
    return webSocket;
  }

  public int status() {
    return status;
  }

  public T message() {
    return message;
  }

  public int code() {
    return code;
  }
}
