package com.calvotro.common.contentprovider;

/**
 * An exception for object instantiation errors. A cause may be specified for
 * the error.
 */

public class ObjectInstantiationException extends RuntimeException {

  /**
   * Creates an exception with neither message nor cause; getMessage() and getCause() both return
   * null.
   */
  public ObjectInstantiationException() {
    super();
  }

  /**
   * Create a new ObjectInstantiationException with the given message.
   *
   * @param message
   *          the given string message
   */
  public ObjectInstantiationException(String message) {
    super(message);
  }

  /**
   * Create a new ObjectInstantiationException with the given message and cause.
   *
   * @param message
   *          the given string message
   * @param cause
   *          the cause
   */
  public ObjectInstantiationException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Create a new ObjectInstantiationException with the given cause.
   *
   * @param cause
   *          the cause
   */
  public ObjectInstantiationException(Throwable cause) {
    // The message becomes cause.toString(), or null when the cause is null.
    super(cause);
  }
}
