/*
 * Deprecated set of fixed tender kinds, mapped from a merchant tender's label key and rendered as
 * display labels.
 */
package com.calvotro.core.api;

import com.calvotro.core.api.tenders.MerchantTender;

@Deprecated
public enum Tender {
  CASH,
  CHECK,
  CREDIT,
  EXTERNAL_CREDIT,
  PAY_WITH_SQUARE,
  LEVELUP,
  GENIUS,
  GIFTCARD,
  EXTERNAL_DEBIT,
  EXTERNAL_GIFTCARD;

  /**
   * A null merchant tender yields null; otherwise the lookup delegates on its labelKey.
   */
  public static Tender getLegacyTender(MerchantTender mTender) {
    if(mTender == null) {
      return null;
    }
    return getLegacyTender(mTender.labelKey);
  }

  /**
   * Matches five keys exactly and case-sensitively, and any other non-null key becomes
   * EXTERNAL_CREDIT. So GENIUS, GIFTCARD, PAY_WITH_SQUARE and EXTERNAL_DEBIT are never returned
   * here.
   */
  public static Tender getLegacyTender(String labelKey) {
    if(labelKey == null) {
      return null;
    }

    if(labelKey.equals("com.calvotro.tender.cash")) {
      return CASH;
    }
    else if(labelKey.equals("com.calvotro.tender.credit_card")) {
      return CREDIT;
    }
    else if(labelKey.equals("com.calvotro.tender.check")) {
      return CHECK;
    }
    else if(labelKey.equals("com.calvotro.tender.level_up")) {
      return LEVELUP;
    }
    else if(labelKey.equals("com.calvotro.tender.external_gift_card")) {
      return EXTERNAL_GIFTCARD;
    }

    return EXTERNAL_CREDIT;
  }

  public String label() {
    switch (this) {
      case CASH:
        return "Cash";
      case CHECK:
        return "Check";
      case CREDIT:
        return "Credit";
      case GENIUS:
        return "Genius";
      case GIFTCARD:
        return "Giftcard";
      case LEVELUP:
        return "LevelUp";
      case PAY_WITH_SQUARE:
        return "Pay with Square";
      case EXTERNAL_CREDIT:
        return "External Credit";
      case EXTERNAL_DEBIT:
        return "External Debit";
      case EXTERNAL_GIFTCARD:
        return "External Giftcard";
      // Reached only by a constant not listed above, which then shows its enum name.
      default:
        return name();
    }
  }
}
