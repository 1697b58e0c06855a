package com.calvotro.core.api;

/**
 * A payment as an order summary lists it.
 */
public class PaymentSummary {
  public String id;
  public String merchantTenderLabel;
}
