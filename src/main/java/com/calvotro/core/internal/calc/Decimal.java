/*
 * Wraps an immutable BigDecimal, and every arithmetic method returns a new Decimal; Price
 * overrides those methods to keep its own type. The value field is package-visible so that Price
 * can work on it directly. Equality and hashing go by numeric value, which is why hashCode strips
 * trailing zeros and puts every zero on one hash.
 */
package com.calvotro.core.internal.calc;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * An exact decimal number for money, percentage and quantity arithmetic. Two values are equal when
 * they are numerically equal, whatever their scale (8.75000 equals 8.75), and toString() gives the
 * plain form without trailing zeros. divide(x) without a scale keeps 34 significant digits.
 */
public class Decimal extends Number implements Comparable<Decimal> {

  public static final Decimal ZERO = new Decimal(0L);
  public static final Decimal HUNDRED = new Decimal(100L);

  /**
   * DECIMAL128 rounds half even, so an unscaled divide such as 1 / 3 stops after 34 digits instead
   * of throwing for a non-terminating expansion.
   */
  private static final MathContext DIVIDE_CONTEXT = MathContext.DECIMAL128;

  final BigDecimal value;

  Decimal(BigDecimal value) {
    this.value = value;
  }

  public Decimal(long value) {
    this(BigDecimal.valueOf(value));
  }

  /** unscaledValue × 10^-scale; e.g. (875000, 5) is 8.75. */
  public Decimal(long unscaledValue, int scale) {
    this(BigDecimal.valueOf(unscaledValue, scale));
  }

  public Decimal(String value) {
    this(new BigDecimal(value));
  }

  public static Decimal valueOf(long value) {
    return new Decimal(value);
  }

  public static Decimal valueOf(double value) {
    // BigDecimal.valueOf(double) goes through Double.toString, so 0.1 becomes exactly 0.1 rather
    // than its binary approximation.
    return new Decimal(BigDecimal.valueOf(value));
  }

  public Decimal add(Decimal other) {
    return new Decimal(value.add(other.value));
  }

  public Decimal subtract(Decimal other) {
    return new Decimal(value.subtract(other.value));
  }

  public Decimal multiply(Decimal other) {
    return new Decimal(value.multiply(other.value));
  }

  public Decimal divide(Decimal divisor) {
    return new Decimal(value.divide(divisor.value, DIVIDE_CONTEXT));
  }

  public Decimal divide(long divisor) {
    return divide(new Decimal(divisor));
  }

  /**
   * Rounds the quotient to exactly scale places, for example 1250 / 1000 at scale 10 gives
   * 1.2500000000. Calc.divideFixedScale uses this form.
   */
  public Decimal divide(Decimal divisor, int scale, RoundingMode roundingMode) {
    return new Decimal(value.divide(divisor.value, scale, roundingMode));
  }

  public Decimal setScale(int scale, RoundingMode roundingMode) {
    return new Decimal(value.setScale(scale, roundingMode));
  }

  public int signum() {
    return value.signum();
  }

  @Override
  public int intValue() {
    return value.intValue();
  }

  @Override
  public long longValue() {
    return value.longValue();
  }

  @Override
  public float floatValue() {
    return value.floatValue();
  }

  @Override
  public double doubleValue() {
    return value.doubleValue();
  }

  @Override
  public int compareTo(Decimal other) {
    return value.compareTo(other.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Decimal && value.compareTo(((Decimal) o).value) == 0;
  }

  @Override
  public int hashCode() {
    // Zero is mapped to 0 directly so that zeros of any scale, such as 0 and 0.00, hash alike,
    // matching equals.
    return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
  }

  @Override
  public String toString() {
    // toPlainString avoids exponent notation: 100 stripped of its trailing zeros is 1E+2, but it
    // prints as 100.
    return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
  }
}
