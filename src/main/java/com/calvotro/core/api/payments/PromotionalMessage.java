package com.calvotro.core.api.payments;

/**
 * A message from the payment host, and where it is to be shown.
 */
public class PromotionalMessage {
  public String message;
  public Boolean showOnMerchantReceipt;
  public Boolean showOnCustomerReceipt;
  public Boolean showOnDisplay;
}
