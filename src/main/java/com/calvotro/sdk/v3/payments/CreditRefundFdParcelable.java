/*
 * Adapts CreditRefund to FdParcelable through two hooks: writeValue hands the value to
 * CreditRefund's writeToParcel, and readValue hands it to CreditRefund.CREATOR. CREATOR rebuilds
 * the wrapper from a Parcel.
 */
package com.calvotro.sdk.v3.payments;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

/**
 * A CreditRefund carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class CreditRefundFdParcelable extends FdParcelable<CreditRefund> {

  public CreditRefundFdParcelable(CreditRefund value) {
    super(value);
  }

  /**
   * Private, so CREATOR is the only way to build a wrapper from a Parcel; the base constructor
   * takes the Parcel.
   */
  private CreditRefundFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, CreditRefund value) {
    value.writeToParcel(out, 0);
  }

  @Override
  protected CreditRefund readValue(Parcel in) {
    // Must consume exactly what writeValue produced, or every later read from the same Parcel is
    // shifted.
    return CreditRefund.CREATOR.createFromParcel(in);
  }

  public static final Creator<CreditRefundFdParcelable> CREATOR = new Creator<CreditRefundFdParcelable>() {
    @Override
    public CreditRefundFdParcelable createFromParcel(Parcel in) {
      return new CreditRefundFdParcelable(in);
    }

    @Override
    public CreditRefundFdParcelable[] newArray(int size) {
      return new CreditRefundFdParcelable[size];
    }
  };
}
