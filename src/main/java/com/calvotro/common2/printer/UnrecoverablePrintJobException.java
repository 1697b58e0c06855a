package com.calvotro.common2.printer;

/**
 * Signals a print job error that is unlikely to be alleviated by retrying the print job at a
 * later time.
 */
public class UnrecoverablePrintJobException extends RuntimeException {
  /**
   * Unchecked, so it can leave methods that have no throws clause.
   */
  public UnrecoverablePrintJobException() {
    super();
  }

  public UnrecoverablePrintJobException(final String message) {
    super(message);
  }

  public UnrecoverablePrintJobException(final String message, final Throwable throwable) {
    super(message, throwable);
  }

  public UnrecoverablePrintJobException(final Throwable throwable) {
    super(throwable);
  }
}
