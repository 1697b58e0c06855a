package com.calvotro.common.util;

import com.calvotro.core.internal.calc.Decimal;

import java.math.RoundingMode;

/**
 * The share of a line item one payment covers, in whole percent (100 = all of it). Amounts scaled
 * by it are rounded half up to whole cents.
 */
public class LineItemPercent {
  public static final LineItemPercent ONE_HUNDRED = new LineItemPercent(100);

  private final long percent;

  public LineItemPercent(long percent) {
    this.percent = percent;
  }

  /** The share as a fraction: 1 for 100 percent, 0.5 for 50. */
  public Decimal getValue() {
    return new Decimal(percent, 2);
  }

  public long multiply(long amount) {
    return new Decimal(amount).multiply(getValue()).setScale(0, RoundingMode.HALF_UP).longValue();
  }
}
