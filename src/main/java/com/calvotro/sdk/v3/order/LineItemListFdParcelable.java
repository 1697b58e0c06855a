/*
 * Lets FdParcelable carry a whole list of LineItems. writeValue and readValue use Android's
 * typed-list format, and CREATOR rebuilds the wrapper through the private Parcel constructor.
 */
package com.calvotro.sdk.v3.order;

import android.os.Parcel;

import com.calvotro.sdk.v3.FdParcelable;

import java.util.List;

/**
 * A list of LineItems carried across Binder in-line or through a pipe (see FdParcelable).
 */
public class LineItemListFdParcelable extends FdParcelable<List<LineItem>> {

  public LineItemListFdParcelable(List<LineItem> value) {
    super(value);
  }

  private LineItemListFdParcelable(Parcel in) {
    super(in);
  }

  @Override
  protected void writeValue(Parcel out, List<LineItem> value) {
    // Writes the element count, or -1 for a null list, then each item in list order.
    out.writeTypedList(value);
  }

  @Override
  protected List<LineItem> readValue(Parcel in) {
    // Comes back as a new ArrayList in the written order; a list written as null reads back as
    // null.
    return in.createTypedArrayList(LineItem.CREATOR);
  }

  public static final Creator<LineItemListFdParcelable> CREATOR = new Creator<LineItemListFdParcelable>() {
    @Override
    public LineItemListFdParcelable createFromParcel(Parcel in) {
      return new LineItemListFdParcelable(in);
    }

    @Override
    public LineItemListFdParcelable[] newArray(int size) {
      return new LineItemListFdParcelable[size];
    }
  };
}
