package com.calvotro.sdk.v3.base;

import com.calvotro.core.api.tenders.MerchantTender;

/**
 * Tells the system tenders apart by their labelKey. A null labelKey is no system tender.
 */
public class TenderConstants {

  private TenderConstants() {
  }

  public static boolean isSystemCash(String labelKey) {
    return MerchantTender.CASH.equals(labelKey);
  }

  public static boolean isSystemCheck(String labelKey) {
    return MerchantTender.CHECK.equals(labelKey);
  }

  public static boolean isSystemDebitCard(String labelKey) {
    return MerchantTender.DEBIT_CARD.equals(labelKey);
  }

  public static boolean isCreditOrDebit(String labelKey) {
    return MerchantTender.CREDIT_CARD.equals(labelKey) || isSystemDebitCard(labelKey);
  }
}
