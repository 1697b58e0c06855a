/*
 * Plugs PaymentRequest into FdParcelable through two hooks that supply the payload's bytes.
 * writeValue uses PaymentRequest.writeToParcel and readValue uses PaymentRequest.CREATOR, so the
 * two must agree on layout.
 */
package com.calvotro.sdk.v3.pay;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

/**
 * A PaymentRequest carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class PaymentRequestFdParcelable extends FdParcelable<PaymentRequest> {

  public PaymentRequestFdParcelable(PaymentRequest value) {
    super(value);
  }

  private PaymentRequestFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, PaymentRequest value) {
    // Flags 0 are passed, so no PARCELABLE_WRITE_RETURN_VALUE behaviour is requested from
    // PaymentRequest.
    value.writeToParcel(out, 0);
  }

  @Override
  protected PaymentRequest readValue(Parcel in) {
    return PaymentRequest.CREATOR.createFromParcel(in);
  }

  public static final Creator<PaymentRequestFdParcelable> CREATOR = new Creator<PaymentRequestFdParcelable>() {
    @Override
    public PaymentRequestFdParcelable createFromParcel(Parcel in) {
      return new PaymentRequestFdParcelable(in);
    }

    @Override
    public PaymentRequestFdParcelable[] newArray(int size) {
      return new PaymentRequestFdParcelable[size];
    }
  };
}
