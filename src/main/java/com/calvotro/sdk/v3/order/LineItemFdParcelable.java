/*
 * Plugs a single LineItem into FdParcelable by overriding writeValue and readValue. The item is
 * written with its own writeToParcel and read back with LineItem.CREATOR, so the written and read
 * layouts match. CREATOR rebuilds the wrapper through the private Parcel constructor.
 */
package com.calvotro.sdk.v3.order;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

/**
 * A LineItem carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class LineItemFdParcelable extends FdParcelable<LineItem> {

  public LineItemFdParcelable(LineItem value) {
    super(value);
  }

  private LineItemFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, LineItem value) {
    // Flags are 0, so no special write options apply to the item.
    value.writeToParcel(out, 0);
  }

  @Override
  protected LineItem readValue(Parcel in) {
    return LineItem.CREATOR.createFromParcel(in);
  }

  public static final Creator<LineItemFdParcelable> CREATOR = new Creator<LineItemFdParcelable>() {
    @Override
    public LineItemFdParcelable createFromParcel(Parcel in) {
      return new LineItemFdParcelable(in);
    }

    @Override
    public LineItemFdParcelable[] newArray(int size) {
      return new LineItemFdParcelable[size];
    }
  };
}
