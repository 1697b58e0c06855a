/*
 * Moves a Refund through a Parcel by delegating to Refund's own parcel methods: writeValue calls
 * writeToParcel, and readValue reads back through Refund.CREATOR.
 */
package com.calvotro.sdk.v3.payments;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

/**
 * A Refund carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class RefundFdParcelable extends FdParcelable<Refund> {

  public RefundFdParcelable(Refund value) {
    super(value);
  }

  private RefundFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, Refund value) {
    value.writeToParcel(out, 0);
  }

  @Override
  protected Refund readValue(Parcel in) {
    // The read mirrors writeValue above, so the two must stay paired if either format changes.
    return Refund.CREATOR.createFromParcel(in);
  }

  public static final Creator<RefundFdParcelable> CREATOR = new Creator<RefundFdParcelable>() {
    @Override
    public RefundFdParcelable createFromParcel(Parcel in) {
      return new RefundFdParcelable(in);
    }

    @Override
    public RefundFdParcelable[] newArray(int size) {
      return new RefundFdParcelable[size];
    }
  };
}
