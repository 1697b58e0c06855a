/*
 * A parcelable pair of a custom-dimension index and its value, kept in a hit's list and turned
 * into a parameter like "&cd3" by toMap.
 */
package com.calvotro.ga.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomDimension implements Parcelable {
  public final int index;
  public final String value;

  /**
   * Reads the int and then the string, in the same order writeToParcel writes them; changing one
   * order without the other would mix up the fields.
   */
  private CustomDimension(Parcel parcel) {
    this.index = parcel.readInt();
    this.value = parcel.readString();
  }

  public CustomDimension(int index, String value) {
    this.index = index;
    this.value = value;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.index);
    dest.writeString(this.value);
  }

  public static final Creator<CustomDimension> CREATOR = new Creator<CustomDimension>() {
    @Override
    public CustomDimension createFromParcel(Parcel source) {
      return new CustomDimension(source);
    }

    @Override
    public CustomDimension[] newArray(int size) {
      return new CustomDimension[size];
    }
  };
}
