package com.calvotro.core.internal.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An amount of money in whole currency units, made from and read back as cents: new Price(1250)
 * is 12.50. Arithmetic keeps every digit; getCents() rounds half up (away from zero) to a cent.
 */
public class Price extends Decimal {

  public static final Price ZERO = new Price(0L);

  private Price(BigDecimal value) {
    super(value);
  }

  public Price(long cents) {
    super(BigDecimal.valueOf(cents, 2));
  }

  public long getCents() {
    return value.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
  }

  @Override
  public Price add(Decimal other) {
    return new Price(value.add(other.value));
  }

  @Override
  public Price subtract(Decimal other) {
    return new Price(value.subtract(other.value));
  }

  @Override
  public Price multiply(Decimal factor) {
    return new Price(value.multiply(factor.value));
  }

  @Override
  public Price divide(Decimal divisor) {
    return new Price(super.divide(divisor).value);
  }
}
