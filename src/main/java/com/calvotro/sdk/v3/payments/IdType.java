package com.calvotro.sdk.v3.payments;

/**
 * Kind of identity document shown for a cash advance, as in the v2
 * CashAdvanceCustomerIdentification.
 */
public enum IdType {
  DRIVERS_LICENSE,
  PASSPORT
}
