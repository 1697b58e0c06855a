package com.calvotro.sdk.v1.printer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A printer model by name (the name of its LegacyType, such as "SEIKO_USB"); two types with the same name
 * are equal. The printers providers store the name in their type column.
 */
public class Type implements Parcelable {

  private final String name;

  public Type(String name) {
    this.name = name;
  }

  public String name() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Type && name.equals(((Type) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
  }

  public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {
    @Override
    public Type createFromParcel(Parcel source) {
      return new Type(source.readString());
    }

    @Override
    public Type[] newArray(int size) {
      return new Type[size];
    }
  };
}
