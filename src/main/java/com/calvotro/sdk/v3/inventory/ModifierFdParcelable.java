/*
 * Adapts Modifier to FdParcelable by supplying how one Modifier is written to and read from a
 * Parcel, while FdParcelable decides how that parcel is carried. writeValue uses Modifier's own
 * writeToParcel and readValue its CREATOR, so both sides keep the order that CREATOR reads.
 */
package com.calvotro.sdk.v3.inventory;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

/**
 * A Modifier carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class ModifierFdParcelable extends FdParcelable<Modifier> {

  public ModifierFdParcelable(Modifier value) {
    super(value);
  }

  private ModifierFdParcelable(Parcel in) {
    // Private, so a parcel becomes this type only through CREATOR.
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, Modifier value) {
    // Flags of 0 pass no special write options to Modifier.
    value.writeToParcel(out, 0);
  }

  @Override
  protected Modifier readValue(Parcel in) {
    return Modifier.CREATOR.createFromParcel(in);
  }

  public static final Creator<ModifierFdParcelable> CREATOR = new Creator<ModifierFdParcelable>() {
    @Override
    public ModifierFdParcelable createFromParcel(Parcel in) {
      return new ModifierFdParcelable(in);
    }

    @Override
    public ModifierFdParcelable[] newArray(int size) {
      return new ModifierFdParcelable[size];
    }
  };
}
