/*
 * Works like OrderFdParcelable, but for a list of Orders. The list is written in Android's
 * typed-list format so the reading side can rebuild each element with Order.CREATOR.
 */
package com.calvotro.sdk.v3.order;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

import java.util.List;

/**
 * A list of Orders carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class OrderListFdParcelable extends FdParcelable<List<Order>> {

  public OrderListFdParcelable(List<Order> value) {
    super(value);
  }

  private OrderListFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, List<Order> value) {
    // writeTypedList writes the size, then each element; a null list is written as size -1, which
    // createTypedArrayList reads back as null.
    out.writeTypedList(value);
  }

  @Override
  protected List<Order> readValue(Parcel in) {
    return in.createTypedArrayList(Order.CREATOR);
  }

  public static final Creator<OrderListFdParcelable> CREATOR = new Creator<OrderListFdParcelable>() {
    @Override
    public OrderListFdParcelable createFromParcel(Parcel in) {
      return new OrderListFdParcelable(in);
    }

    @Override
    public OrderListFdParcelable[] newArray(int size) {
      return new OrderListFdParcelable[size];
    }
  };
}
