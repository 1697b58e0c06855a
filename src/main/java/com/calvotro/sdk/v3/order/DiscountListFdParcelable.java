/*
 * Adapts a list of Discounts to FdParcelable. writeValue writes the list as a typed list, and
 * readValue rebuilds an ArrayList with Discount.CREATOR, with each element in the Discount parcel
 * layout.
 */
package com.calvotro.sdk.v3.order;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

import java.util.List;

/**
 * A list of Discounts carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class DiscountListFdParcelable extends FdParcelable<List<Discount>> {

  public DiscountListFdParcelable(List<Discount> value) {
    super(value);
  }

  private DiscountListFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, List<Discount> value) {
    // Writes the count and then each element. A null list is written as -1, which
    // createTypedArrayList reads back as null.
    out.writeTypedList(value);
  }

  @Override
  protected List<Discount> readValue(Parcel in) {
    return in.createTypedArrayList(Discount.CREATOR);
  }

  public static final Creator<DiscountListFdParcelable> CREATOR = new Creator<DiscountListFdParcelable>() {
    @Override
    public DiscountListFdParcelable createFromParcel(Parcel in) {
      return new DiscountListFdParcelable(in);
    }

    @Override
    public DiscountListFdParcelable[] newArray(int size) {
      return new DiscountListFdParcelable[size];
    }
  };
}
