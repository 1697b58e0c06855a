/*
 * A receipt-category job that carries image file strings in a bundle after the base bundle.
 * ImagePrintJob2 reuses it unchanged, while ReportPrintJob appends a type bundle after this one.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;

import java.util.ArrayList;

/**
 * Prints images of a rendered view, one file (path or content URI) a piece, on the receipt printer.
 */
public class ViewPrintJob extends PrintJob {
  public final ArrayList<String> imageFiles;

  protected ViewPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    // This is the second bundle. imageFiles is null when the key is absent.
    imageFiles = extra.getStringArrayList("imageFiles");
  }

  @Override
  public Category getPrinterCategory() {
    return Category.RECEIPT;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putStringArrayList("imageFiles", imageFiles);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<ViewPrintJob> CREATOR = new Parcelable.Creator<ViewPrintJob>() {
    @Override
    public ViewPrintJob createFromParcel(Parcel in) {
      return new ViewPrintJob(in);
    }

    @Override
    public ViewPrintJob[] newArray(int size) {
      return new ViewPrintJob[size];
    }
  };
}
