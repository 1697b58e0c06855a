/*
 * Hands FdParcelable the two hooks it needs for a Credit: writeValue and readValue move the value
 * through Credit's own Parcelable form. CREATOR rebuilds the wrapper on the receiving side through
 * the private Parcel constructor.
 */
package com.calvotro.sdk.v3.payments;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

/**
 * A Credit carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class CreditFdParcelable extends FdParcelable<Credit> {

  public CreditFdParcelable(Credit value) {
    super(value);
  }

  private CreditFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, Credit value) {
    // Flags 0 leaves PARCELABLE_WRITE_RETURN_VALUE unset. Whatever is written here must be exactly
    // what readValue reads back.
    value.writeToParcel(out, 0);
  }

  @Override
  protected Credit readValue(Parcel in) {
    return Credit.CREATOR.createFromParcel(in);
  }

  public static final Creator<CreditFdParcelable> CREATOR = new Creator<CreditFdParcelable>() {
    @Override
    public CreditFdParcelable createFromParcel(Parcel in) {
      return new CreditFdParcelable(in);
    }

    @Override
    public CreditFdParcelable[] newArray(int size) {
      return new CreditFdParcelable[size];
    }
  };
}
