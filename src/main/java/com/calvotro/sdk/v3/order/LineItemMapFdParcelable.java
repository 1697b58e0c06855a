/*
 * Lets FdParcelable carry a map from String keys to LineItem lists. writeValue lays the map out as
 * an entry count followed by key and list pairs, and readValue reads exactly that layout back. The
 * two methods must therefore change together.
 */
package com.calvotro.sdk.v3.order;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of LineItem lists by key carried across Binder in-line or through a pipe (see
 * FdParcelable).
 */
public class LineItemMapFdParcelable extends FdParcelable<Map<String, List<LineItem>>> {

  public LineItemMapFdParcelable(Map<String, List<LineItem>> value) {
    super(value);
  }

  private LineItemMapFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, Map<String, List<LineItem>> value) {
    // The count tells readValue how many key and list pairs follow; {"a": [x, y]} writes 1, then
    // "a", then a typed list of 2 items.
    out.writeInt(value.size());
    for (Map.Entry<String, List<LineItem>> e : value.entrySet()) {
      out.writeString(e.getKey());
      out.writeTypedList(e.getValue());
    }
  }

  @Override
  protected Map<String, List<LineItem>> readValue(Parcel in) {
    // LinkedHashMap keeps entries in the order they were read, which is the source map's iteration
    // order at write time.
    Map<String, List<LineItem>> value = new LinkedHashMap<String, List<LineItem>>();
    // Counts down from the written size, so a size of 0 yields an empty map.
    for (int i = in.readInt(); i > 0; i--) {
      value.put(in.readString(), in.createTypedArrayList(LineItem.CREATOR));
    }
    return value;
  }

  public static final Creator<LineItemMapFdParcelable> CREATOR = new Creator<LineItemMapFdParcelable>() {
    @Override
    public LineItemMapFdParcelable createFromParcel(Parcel in) {
      return new LineItemMapFdParcelable(in);
    }

    @Override
    public LineItemMapFdParcelable[] newArray(int size) {
      return new LineItemMapFdParcelable[size];
    }
  };
}
