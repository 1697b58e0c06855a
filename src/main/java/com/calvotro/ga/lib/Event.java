/*
 * Event hit: adds an action to the shared Hit fields, turns them into a parameter map of type
 * "event", and parcels them inside one Bundle. toMap emits only the fields that are set. The
 * parcel constructor reads back exactly the keys that writeToParcel writes.
 */
package com.calvotro.ga.lib;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Event extends Hit<Event> {
  private final String TYPE = "event";
  private final String PARAM_ACTION = "&ea";
  protected final String KEY_ACTION = "a";

  public String action = null;

  public Event() {}

  @Override
  protected Event self() {
    return this;
  }

  /**
   * For example, category "pay", action "tap" and value 5 give {"&t":"event", "&ec":"pay",
   * "&ea":"tap", "&ev":"5"}, and nothing else.
   */
  @Override
  public Map<String, String> toMap() {
    Map<String, String> params = new HashMap<String, String>();
    params.put(PARAM_TYPE, TYPE);

    if (screenName != null) {
      params.put(PARAM_SCREEN_NAME, screenName);
    }

    // Dimensions go in list order, so if two share an index the later value overwrites the earlier
    // one in the map.
    for (CustomDimension dimension : customDimensions) {
      params.put(String.format(Locale.US, PARAM_FORMAT_CUSTOM_DIM, dimension.index), dimension.value);
    }

    if (category != null) {
      params.put(PARAM_CATEGORY, category);
    }

    if (action != null) {
      params.put(PARAM_ACTION, action);
    }

    if (label != null) {
      params.put(PARAM_LABEL, label);
    }

    if (value != null) {
      params.put(PARAM_VALUE, Long.toString(value));
    }

    return params;
  }

  public Event action(String action) {
    this.action = action;
    return self();
  }

  /**
   * The keys read here must match the ones writeToParcel puts into the bundle, or a field comes
   * back null.
   */
  private Event(Parcel parcel) {
    Bundle bundle = parcel.readBundle();
    bundle.setClassLoader(getClass().getClassLoader());

    this.trackingId = bundle.getString(KEY_TRACKING_ID);
    this.category = bundle.getString(KEY_CATEGORY);
    this.action = bundle.getString(KEY_ACTION);
    this.label = bundle.getString(KEY_LABEL);
    // value is stored as a Serializable Long, so an unset value comes back as null rather than 0.
    this.value = (Long)bundle.getSerializable(KEY_VALUE);
    this.customDimensions = bundle.getParcelableArrayList(KEY_CUSTOM_DIMENSIONS);
    this.screenName = bundle.getString(KEY_SCREEN_NAME);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    Bundle bundle = new Bundle();
    bundle.putString(KEY_TRACKING_ID, this.trackingId);
    bundle.putString(KEY_CATEGORY, this.category);
    bundle.putString(KEY_ACTION, this.action);
    bundle.putString(KEY_LABEL, this.label);
    bundle.putSerializable(KEY_VALUE, this.value);
    bundle.putParcelableArrayList(KEY_CUSTOM_DIMENSIONS, this.customDimensions);
    bundle.putString(KEY_SCREEN_NAME, this.screenName);
    dest.writeBundle(bundle);
  }

  public static final Creator<Event> CREATOR = new Creator<Event>() {
    @Override
    public Event createFromParcel(Parcel source) {
      return new Event(source);
    }

    @Override
    public Event[] newArray(int size) {
      return new Event[size];
    }
  };
}
