package com.calvotro.core.api.payments;

/**
 * What a card is used as; EBT is the cash benefit and SNAP the food benefit.
 */
public enum CardFunction {
  CREDIT,
  DEBIT,
  PINLESS_DEBIT,
  EBT,
  SNAP
}
