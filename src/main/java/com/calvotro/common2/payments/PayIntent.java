package com.calvotro.common2.payments;

/**
 * What a card read asks the payment app for (extra clover.intent.extra.TRANSACTION_TYPE).
 */
public class PayIntent {

  public enum TransactionType {
    /** Read the card's data only, no transaction. */
    DATA("data"),
    /** Ask the card's issuer for its balance (gift and EBT cards). */
    BALANCE_INQUIRY("balance_inquiry");

    /** The value the payment app reads from the intent. */
    public final String intentValue;

    TransactionType(String intentValue) {
      this.intentValue = intentValue;
    }
  }
}
