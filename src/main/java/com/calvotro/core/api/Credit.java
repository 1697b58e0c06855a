/*
 * Carries one credit's id, tender, amounts, tax breakdown, card details and timestamp as public
 * mutable fields. The constructors that take a tax list make each taxable amount non-negative in
 * place. The amount() and taxAmount() accessors return absolute values, so callers see magnitudes
 * whatever sign was stored. getTender prefers the explicit tender field and otherwise derives a
 * legacy tender from merchantTender.
 */
package com.calvotro.core.api;

import com.calvotro.core.api.dcc.DCCInfo;
import com.calvotro.core.api.payments.PaymentCard;
import com.calvotro.core.api.payments.VaultedCard;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.api.tenders.MerchantTender;

import java.util.List;
import java.util.Map;

public class Credit {

  public String          id;
  public Tender          tender;
  /**
   * Stored as passed and possibly negative; read it through amount() for the magnitude, e.g. -500
   * yields 500.
   */
  public long             amount;
  /**
   * Boxed and nullable; the no-arg constructor leaves it null.
   */
  public Long             taxAmount;
  public List<TaxableAmountRate> taxableAmounts;
  public PaymentCard     card;
  public Long timestamp;
  public Map<String, String> creditExtraData;
  public String          externalReferenceId;
  public MerchantTender merchantTender;

  public DCCInfo dccInfo;

  public VaultedCard vaultedCard;

  public Credit() {}

  /**
   * Takes the timestamp from the caller, while the other constructors stamp the current time in
   * epoch milliseconds.
   */
  public Credit(String id, MerchantTender mTender, long amount, Long taxAmount, List<TaxableAmountRate> taxableAmounts, Long timestamp) {
    this.id                      = id;
    this.merchantTender          = mTender;
    this.amount                  = amount;
    this.taxAmount               = taxAmount;
    this.taxableAmounts          = taxableAmounts;
    // Must run after taxableAmounts is assigned, and the list must be non-null because the loop
    // iterates it directly.
    absTaxableAmounts();
    this.timestamp               = timestamp;
  }

  public Credit(String id, long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, MerchantTender mtender) {
    this.id                      = id;
    this.merchantTender          = mtender;
    this.amount                  = amount;
    this.taxAmount               = taxAmount;
    this.taxableAmounts          = taxableAmounts;
    absTaxableAmounts();
    this.timestamp               = System.currentTimeMillis();
  }

  public Credit(String id, long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, PaymentCard card, MerchantTender mTender) {
    this.id                      = id;
    this.merchantTender          = mTender;
    this.card                    = card;
    this.amount                  = amount;
    this.taxAmount               = taxAmount;
    this.taxableAmounts          = taxableAmounts;
    absTaxableAmounts();
    this.timestamp               = System.currentTimeMillis();
  }

  public Credit(String id, long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, VaultedCard vaultedCard, MerchantTender mTender) {
    this.id                      = id;
    this.merchantTender          = mTender;
    this.vaultedCard             = vaultedCard;
    this.amount                  = amount;
    this.taxAmount               = taxAmount;
    this.taxableAmounts          = taxableAmounts;
    absTaxableAmounts();
    this.timestamp               = System.currentTimeMillis();
  }

  /**
   * Falls back to mapping the merchant tender's label key, so the result is null only when both
   * tender and merchantTender are null.
   */
  public Tender getTender() {
    return tender != null ? tender : Tender.getLegacyTender(merchantTender);
  }

  public long amount() {
    return Math.abs(amount);
  }

  public long taxAmount() {
    // Unboxes the Long, so taxAmount must be set before calling.
    return Math.abs(taxAmount);
  }

  /**
   * Changes the caller's TaxableAmountRate objects in place, e.g. -120 becomes 120, so the change
   * shows through every other reference to the same list.
   */
  private void absTaxableAmounts() {
    for (TaxableAmountRate tar : taxableAmounts) {
      tar.taxableAmount = Math.abs(tar.taxableAmount);
    }
  }
}
