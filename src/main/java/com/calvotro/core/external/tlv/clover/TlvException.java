/*
 * A checked exception for TLV failures that carries only a message.
 */
package com.calvotro.core.external.tlv.clover;

public class TlvException extends Exception {
  public TlvException(String message) {
    super(message);
  }
}
