/*
 * Checked base exception for push failures, with or without a message.
 */
package com.calvotro.engine.push;

public class PushException extends Exception {
  public PushException() {
  }

  public PushException(String message) {
    super(message);
  }
}
