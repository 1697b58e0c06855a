/*
 * Wraps a list of Payments in FdParcelable, writing it as an Android typed list and reading it
 * back with Payment.CREATOR.
 */
package com.calvotro.sdk.v3.payments;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

import java.util.List;

/**
 * A list of Payments carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class PaymentListFdParcelable extends FdParcelable<List<Payment>> {

  public PaymentListFdParcelable(List<Payment> value) {
    super(value);
  }

  private PaymentListFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, List<Payment> value) {
    // writeTypedList writes the size and then each Payment; a null list is written with size -1,
    // which createTypedArrayList reads back as null.
    out.writeTypedList(value);
  }

  @Override
  protected List<Payment> readValue(Parcel in) {
    return in.createTypedArrayList(Payment.CREATOR);
  }

  public static final Creator<PaymentListFdParcelable> CREATOR = new Creator<PaymentListFdParcelable>() {
    @Override
    public PaymentListFdParcelable createFromParcel(Parcel in) {
      return new PaymentListFdParcelable(in);
    }

    @Override
    public PaymentListFdParcelable[] newArray(int size) {
      return new PaymentListFdParcelable[size];
    }
  };
}
