/*
 * Screen-view hit: toMap emits type "screenview", the screen name when set, and one "&cdN" entry
 * per custom dimension. Parceling goes through a single Bundle holding only the tracking ID and
 * the screen name.
 */
package com.calvotro.ga.lib;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ScreenView extends Hit<ScreenView> {
  private static final String TYPE = "screenview";

  public ScreenView() {}

  /**
   * Reads the same two keys that writeToParcel writes; other Hit fields keep their defaults,
   * including an empty dimension list.
   */
  private ScreenView(Parcel parcel) {
    Bundle bundle = parcel.readBundle();
    bundle.setClassLoader(getClass().getClassLoader());

    this.trackingId = bundle.getString(KEY_TRACKING_ID);
    this.screenName = bundle.getString(KEY_SCREEN_NAME);
  }

  @Override
  public Map<String, String> toMap() {
    Map<String, String> params = new HashMap<String, String>();
    // For example, screen name "Checkout" with dimension 2 set to "pos" gives {"&t":"screenview",
    // "&cd":"Checkout", "&cd2":"pos"}.
    params.put(PARAM_TYPE, TYPE);

    if (screenName != null) {
      params.put(PARAM_SCREEN_NAME, screenName);
    }

    for (CustomDimension dimension : customDimensions) {
      params.put(String.format(Locale.US, PARAM_FORMAT_CUSTOM_DIM, dimension.index), dimension.value);
    }

    return params;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Only the tracking ID and the screen name go into the bundle.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    Bundle bundle = new Bundle();
    bundle.putString(KEY_TRACKING_ID, this.trackingId);
    bundle.putString(KEY_SCREEN_NAME, this.screenName);
    dest.writeBundle(bundle);
  }

  public static final Creator<ScreenView> CREATOR = new Creator<ScreenView>() {
    @Override
    public ScreenView createFromParcel(Parcel source) {
      return new ScreenView(source);
    }

    @Override
    public ScreenView[] newArray(int size) {
      return new ScreenView[size];
    }
  };

  @Override
  protected ScreenView self() {
    return this;
  }
}
