package com.calvotro.sdk.v3.payments;

/**
 * Kind of additional charge a merchant adds to payments; receipts print it as a surcharge named
 * after the constant.
 */
public enum AdditionalChargeType {
  CREDIT_SURCHARGE,
  CONVENIENCE_FEE
}
