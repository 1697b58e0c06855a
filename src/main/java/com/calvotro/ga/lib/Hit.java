/*
 * Base for analytics hits. The self-typed parameter T lets each fluent setter return the concrete
 * subclass, so calls like new Event().category("pay").action("tap") chain without casts. KEY_
 * constants name the bundle entries that subclasses use when parceling. PARAM_ constants name the
 * parameters that subclasses emit from toMap.
 */
package com.calvotro.ga.lib;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;

public abstract class Hit<T extends Hit<T>> implements Parcelable {
  protected final String KEY_TRACKING_ID = "i";
  protected final String KEY_CATEGORY = "c";
  protected final String KEY_LABEL = "l";
  protected final String KEY_VALUE = "v";
  protected final String KEY_CUSTOM_DIMENSIONS = "cds";
  protected final String KEY_SCREEN_NAME = "s";

  /**
   * "&cd" alone carries the screen name, while PARAM_FORMAT_CUSTOM_DIM appends the index, e.g.
   * index 3 gives "&cd3".
   */
  protected final String PARAM_SCREEN_NAME = "&cd";
  protected final String PARAM_TYPE = "&t";
  protected final String PARAM_CATEGORY = "&ec";
  protected final String PARAM_LABEL = "&el";
  protected final String PARAM_VALUE = "&ev";
  protected final String PARAM_FORMAT_CUSTOM_DIM = "&cd%d";

  public String trackingId = null;
  public String category = null;
  public String label = null;
  /**
   * A boxed Long so that null can mean no value was given; value(long) autoboxes into it.
   */
  public Long value = null;
  public String screenName = null;

  public ArrayList<CustomDimension> customDimensions = new ArrayList<>();

  public T trackingId(String trackingId) {
    this.trackingId = trackingId;
    return self();
  }

  public T category(String category) {
    this.category = category;
    return self();
  }

  public T label(String label) {
    this.label = label;
    return self();
  }

  public T value(long value) {
    this.value = value;
    return self();
  }

  /**
   * Appends without checking for an existing index, so duplicates stay in the list.
   */
  public T customDimension(int index, String dimension) {
    this.customDimensions.add(new CustomDimension(index, dimension));
    return self();
  }

  public T screenName(String screenName) {
    this.screenName = screenName;
    return self();
  }

  /**
   * Return the instance of the subclass
   * @return Instance of the subclass
   */
  protected abstract T self();

  public abstract Map<String, String> toMap();
}
