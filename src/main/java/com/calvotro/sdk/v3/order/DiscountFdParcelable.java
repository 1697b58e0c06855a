/*
 * Adapts Discount to FdParcelable by supplying the two hooks it calls. writeValue writes a
 * Discount with its own writeToParcel, and readValue reads it back with Discount.CREATOR, so both
 * sides share one layout.
 */
package com.calvotro.sdk.v3.order;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

/**
 * A Discount carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class DiscountFdParcelable extends FdParcelable<Discount> {

  public DiscountFdParcelable(Discount value) {
    super(value);
  }

  /**
   * Private, so Parcels reach it only through CREATOR.
   */
  private DiscountFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, Discount value) {
    value.writeToParcel(out, 0);
  }

  @Override
  protected Discount readValue(Parcel in) {
    return Discount.CREATOR.createFromParcel(in);
  }

  public static final Creator<DiscountFdParcelable> CREATOR = new Creator<DiscountFdParcelable>() {
    @Override
    public DiscountFdParcelable createFromParcel(Parcel in) {
      return new DiscountFdParcelable(in);
    }

    @Override
    public DiscountFdParcelable[] newArray(int size) {
      return new DiscountFdParcelable[size];
    }
  };
}
