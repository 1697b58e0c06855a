/*
 * Represents one order adjustment, such as a tip, tax, VAT, shipping or a discount, held as either
 * a fixed amount or a percentage, and resolves it to a signed amount against an order total.
 */
package com.calvotro.common.base;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.sdk.Ids;

import java.math.RoundingMode;
import java.util.Currency;

public class Adjustment {

  public static enum AdjustmentType {
    TIP,
    TAX,
    VAT,
    SHIPPING,
    DISCOUNT,
    COMBO_DISCOUNT
  }

  ;

  public AdjustmentType type;
  public Long amount;
  public Long percentage;
  public String discountId;
  public String name;
  public String note;
  public String id;

  private static final Decimal MINUS1 = new Decimal("-1");
  private static final Decimal HUNDRED = new Decimal("100");

  public Adjustment() {
  }

  /**
   * The delegated constructor assigns a fresh id first, so the id is overwritten afterwards to
   * give the copy the source's identity.
   */
  public Adjustment(Adjustment adjustment) {
    this(adjustment.type, adjustment.amount, adjustment.percentage, adjustment.discountId, adjustment.name);
    this.id = adjustment.id;
  }

  public Adjustment(AdjustmentType type, Long amount) {
    this(type, amount, null, null, null);
  }

  public Adjustment(AdjustmentType type, Long amount, Long percentage) {
    this(type, amount, percentage, null, null);
  }

  public Adjustment(AdjustmentType type, Long amount, Long percentage, String discountId) {
    this(type, amount, percentage, discountId, null);
  }

  public Adjustment(AdjustmentType type, Long amount, Long percentage, String discountId, String name) {
    this.id = Ids.nextBase32Id();
    this.type = type;
    this.amount = amount;
    this.percentage = percentage;
    this.discountId = discountId;
    this.name = name;
  }

  /**
   * Falls back to the title-cased enum constant name when no explicit name is set.
   */
  public String displayName() {
    if (this.name != null) {
      return this.name;
    } else {
      return Utils.toTitleCase(this.type.name());
    }
  }

  public String amountString(Currency currency) {
    return CurrencyUtils.longToAmountString(currency, this.amount);
  }

  // A percentage adjustment yields the negated share of the order total; otherwise the fixed amount
  public long calcAmount(Long orderTotal) {
    // Percentage wins when both are set; with neither set the adjustment contributes zero.
    if (percentage != null || amount != null) {
      if (percentage != null) {
        // Assume zero
        if (orderTotal == null) {
          orderTotal = 0L;
        }

        Decimal orderTotalDec = new Decimal(orderTotal);
        Decimal pct = Calc.divideFixedScale(new Decimal(percentage), HUNDRED);

        // Negated so that a percentage adjustment reduces the total: a total of 1999 at percentage
        // 10 gives about -199.9, which rounds to -200.
        return MINUS1.multiply(orderTotalDec).multiply(pct).setScale(0, RoundingMode.HALF_UP).longValue();
      } else {
        return amount;
      }
    }

    return 0;
  }
}
