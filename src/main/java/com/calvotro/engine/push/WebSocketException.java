/*
 * An exception that carries a web socket close code with its message. The message-only constructor
 * sets the code to -1.
 */
package com.calvotro.engine.push;

public class WebSocketException extends Exception {

  private int code;

  public WebSocketException(String message) {
    super(message);
    this.code = -1;
  }

  public WebSocketException(String message, int code, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public int code() {
    return code;
  }
}
