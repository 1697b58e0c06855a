/*
 * A receipt-category job that carries a list of text lines in its own bundle after PrintJob's base
 * bundle. The Parcel constructor reads the two bundles in the order writeToParcel writes them.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;

import java.util.ArrayList;

/**
 * Prints lines of text on the receipt printer.
 */
public class TextPrintJob extends PrintJob {
  public final ArrayList<String> lines;

  protected TextPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    // The list keeps the order it was written in. It is null if it was written as null or the key
    // is missing.
    lines = extra.getStringArrayList("lines");
  }

  @Override
  public Category getPrinterCategory() {
    return Category.RECEIPT;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putStringArrayList("lines", lines);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<TextPrintJob> CREATOR = new Parcelable.Creator<TextPrintJob>() {
    @Override
    public TextPrintJob createFromParcel(Parcel in) {
      return new TextPrintJob(in);
    }

    @Override
    public TextPrintJob[] newArray(int size) {
      return new TextPrintJob[size];
    }
  };
}
