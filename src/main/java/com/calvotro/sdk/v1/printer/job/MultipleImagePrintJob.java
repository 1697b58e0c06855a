/*
 * A receipt-category job holding a list of URI strings in its own bundle. That bundle is written
 * after PrintJob's base bundle, and the Parcel constructor reads the two back in the same order.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;

import java.util.ArrayList;

/**
 * Prints images given by URI strings on the receipt printer.
 */
public class MultipleImagePrintJob extends PrintJob {
  public final ArrayList<String> uriStrings;

  protected MultipleImagePrintJob(Parcel in) {
    super(in);
    // Must follow super(in): the base bundle comes first in the parcel, so reading here any
    // earlier would pick up the printToAny/flags bundle instead.
    Bundle extra = readExtra(in);
    // getStringArrayList returns null when the key is absent, so uriStrings can be null.
    uriStrings = extra.getStringArrayList("uriStrings");
  }

  @Override
  public Category getPrinterCategory() {
    return Category.RECEIPT;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putStringArrayList("uriStrings", uriStrings);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<MultipleImagePrintJob> CREATOR = new Parcelable.Creator<MultipleImagePrintJob>() {
    @Override
    public MultipleImagePrintJob createFromParcel(Parcel in) {
      return new MultipleImagePrintJob(in);
    }

    @Override
    public MultipleImagePrintJob[] newArray(int size) {
      return new MultipleImagePrintJob[size];
    }
  };
}
