/*
 * Wraps one Payment in FdParcelable and supplies how the Payment itself is written to and read
 * from the Parcel, while FdParcelable picks the transport.
 */
package com.calvotro.sdk.v3.payments;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

/**
 * A Payment carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class PaymentFdParcelable extends FdParcelable<Payment> {

  public PaymentFdParcelable(Payment value) {
    super(value);
  }

  private PaymentFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, Payment value) {
    // Uses flags 0, and what it writes must match what Payment.CREATOR reads back in readValue.
    value.writeToParcel(out, 0);
  }

  @Override
  protected Payment readValue(Parcel in) {
    return Payment.CREATOR.createFromParcel(in);
  }

  public static final Creator<PaymentFdParcelable> CREATOR = new Creator<PaymentFdParcelable>() {
    @Override
    public PaymentFdParcelable createFromParcel(Parcel in) {
      return new PaymentFdParcelable(in);
    }

    @Override
    public PaymentFdParcelable[] newArray(int size) {
      return new PaymentFdParcelable[size];
    }
  };
}
