package com.calvotro.core.api.payments;

/**
 * An additional charge on a payment or refund; type names an additional charge type.
 */
public class AdditionalChargeAmount {
  public String id;
  public Long amount;
  public String type;

  public String getId() {
    return id;
  }

  public Long getAmount() {
    return amount;
  }

  public String getType() {
    return type;
  }
}
