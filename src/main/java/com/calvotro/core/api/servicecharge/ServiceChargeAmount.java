package com.calvotro.core.api.servicecharge;

/**
 * The amount, in cents, a service charge added to a payment or refund.
 */
public class ServiceChargeAmount {
  public String id;
  public Long amount;
}
