package com.calvotro.sdk.v3.pay;

/**
 * Function of an EBT card; a card transaction's extras hold it by name.
 */
public enum CardFunction {
  EBT,
  SNAP
}
