package com.calvotro.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How orders get their title: none, an automatic order number, or one the merchant types.
 */
public enum OrderTitle implements Parcelable {
  NONE, AUTOMATIC, MANUAL;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name());
  }

  public static final Parcelable.Creator<OrderTitle> CREATOR = new Parcelable.Creator<OrderTitle>() {
    @Override
    public OrderTitle createFromParcel(Parcel source) {
      return OrderTitle.valueOf(source.readString());
    }

    @Override
    public OrderTitle[] newArray(int size) {
      return new OrderTitle[size];
    }
  };
}
