/*
 * Wraps an Android Bundle as a parcelable tender record, reading each field from it by key on
 * every call. Parcelling writes the bundle itself, and the creator reads it back into a new
 * Tender.
 */
package com.calvotro.sdk.v1.tender;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tender of the merchant (v1), held as a bundle with keys id, label, labelKey, enabled and opensCashDrawer.
 */
public class Tender implements Parcelable {

  private final Bundle data;

  public Tender(Bundle data) {
    // Keeps the caller's bundle by reference, so later changes to it show through the getters.
    this.data = data;
  }

  public String getId() {
    return data.getString("id");
  }

  public String getLabel() {
    return data.getString("label");
  }

  public String getLabelKey() {
    return data.getString("labelKey");
  }

  public boolean isEnabled() {
    // A missing enabled key reads as false, Bundle's default for getBoolean.
    return data.getBoolean("enabled");
  }

  public boolean isOpensCashDrawer() {
    return data.getBoolean("opensCashDrawer");
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeBundle(data);
  }

  public static final Parcelable.Creator<Tender> CREATOR = new Parcelable.Creator<Tender>() {
    @Override
    public Tender createFromParcel(Parcel source) {
      return new Tender(source.readBundle(Tender.class.getClassLoader()));
    }

    @Override
    public Tender[] newArray(int size) {
      return new Tender[size];
    }
  };
}
