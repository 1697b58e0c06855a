package com.calvotro.sdk.v1.printer;

/**
 * A printer type or server model that no LegacyType stands for.
 */
public class UnknownTypeException extends Exception {

  public UnknownTypeException(String message) {
    super(message);
  }
}
