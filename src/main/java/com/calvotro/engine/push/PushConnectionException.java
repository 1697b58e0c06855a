/*
 * Checked IOException subtype with two constructors, with and without a detail message.
 */
package com.calvotro.engine.push;

import java.io.IOException;

public class PushConnectionException extends IOException {
  public PushConnectionException(String detailMessage) {
    super(detailMessage);
  }
  public PushConnectionException() {
    super();
  }
}
