package com.calvotro.sdk.v3.order;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.core.internal.calc.Decimal;

import java.math.RoundingMode;

/**
 * The share of a line item that a payment, split or bin covers, as a fraction (1 is all of it).
 * Line item payments record it as a percentage times 10^5, so 100% is 10,000,000.
 */
public class LineItemPercent implements Parcelable {

  /** A percentage times 10^5 over this gives the fraction. */
  private static final Decimal SCALE = new Decimal(10000000L);

  public static final LineItemPercent ONE_HUNDRED = new LineItemPercent(new Decimal(1L));

  private final Decimal value;

  private LineItemPercent(Decimal value) {
    this.value = value;
  }

  /** From a percentage times 10^5, as line item payments hold it: 5,000,000 is half. */
  public LineItemPercent(long percent) {
    this(new Decimal(percent).divide(SCALE));
  }

  /** One of ways equal shares: 3 is a third. */
  public LineItemPercent(int ways) {
    this(new Decimal(1L).divide(ways));
  }

  /** The share amount is of total: (250, 1000) is a quarter. */
  public LineItemPercent(long amount, long total) {
    this(new Decimal(amount).divide(total));
  }

  /** The fraction. */
  public Decimal getValue() {
    return value;
  }

  /** The percentage times 10^5, rounded half up: a third gives 3,333,333. */
  public long longValue() {
    return value.multiply(SCALE).setScale(0, RoundingMode.HALF_UP).longValue();
  }

  /** True for less than all of the line item. */
  public boolean isFractional() {
    return value.compareTo(ONE_HUNDRED.value) < 0;
  }

  /** This share of amount, rounded half up to a whole unit. */
  public long multiply(long amount) {
    return new Decimal(amount).multiply(value).setScale(0, RoundingMode.HALF_UP).longValue();
  }

  @Override
  public String toString() {
    return "LineItemPercent{" + value + "}";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(value.toString());
  }

  public static final Creator<LineItemPercent> CREATOR = new Creator<LineItemPercent>() {
    @Override
    public LineItemPercent createFromParcel(Parcel in) {
      return new LineItemPercent(new Decimal(in.readString()));
    }

    @Override
    public LineItemPercent[] newArray(int size) {
      return new LineItemPercent[size];
    }
  };
}
