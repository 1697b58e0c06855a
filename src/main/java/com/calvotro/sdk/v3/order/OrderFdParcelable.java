/*
 * Plugs Order into FdParcelable by telling it how to write and read one Order; the base class
 * chooses the transport and calls writeValue and readValue.
 */
package com.calvotro.sdk.v3.order;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

/**
 * An Order carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class OrderFdParcelable extends FdParcelable<Order> {

  public OrderFdParcelable(Order value) {
    super(value);
  }

  private OrderFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, Order value) {
    // Flag 0 writes the order as a plain value, not as a return value.
    value.writeToParcel(out, 0);
  }

  @Override
  protected Order readValue(Parcel in) {
    return Order.CREATOR.createFromParcel(in);
  }

  public static final Creator<OrderFdParcelable> CREATOR = new Creator<OrderFdParcelable>() {
    @Override
    public OrderFdParcelable createFromParcel(Parcel in) {
      return new OrderFdParcelable(in);
    }

    @Override
    public OrderFdParcelable[] newArray(int size) {
      return new OrderFdParcelable[size];
    }
  };
}
