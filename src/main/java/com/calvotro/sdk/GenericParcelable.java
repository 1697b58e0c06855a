package com.calvotro.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the JSON-backed models that parcel through their GenericClient: JSON object, bundle, change log.
 */
public abstract class GenericParcelable implements Parcelable {

  protected abstract GenericClient getGenericClient();

  @Override
  public void writeToParcel(Parcel out, int flags) {
    getGenericClient().writeToParcel(out, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    return getGenericClient().toString();
  }
}
