package com.calvotro.sdk.v1.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The job a configured printer serves; the printers provider stores it by name in the categories table.
 */
public enum Category implements Parcelable {
  RECEIPT, ORDER, FISCAL;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name());
  }

  public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
    @Override
    public Category createFromParcel(Parcel source) {
      return valueOf(source.readString());
    }

    @Override
    public Category[] newArray(int size) {
      return new Category[size];
    }
  };
}
