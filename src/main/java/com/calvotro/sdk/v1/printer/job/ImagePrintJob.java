/*
 * Print job for one image file on the receipt printer. The file travels as its path string in a
 * Bundle after PrintJob's fields, and the Parcel constructor rebuilds the File from that path in
 * the same order.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;

import java.io.File;

/**
 * Prints one image file on the receipt printer.
 */
public class ImagePrintJob extends PrintJob {
  public final File imageFile;

  protected ImagePrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    // The File is rebuilt from its path string; a null path leaves imageFile null instead of
    // making a File from null.
    imageFile = extra.getString("imageFile") == null ? null : new File(extra.getString("imageFile"));
  }

  @Override
  public Category getPrinterCategory() {
    return Category.RECEIPT;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    // Only the path is sent, so the receiving process needs access to that path for the print to
    // work.
    extra.putString("imageFile", imageFile == null ? null : imageFile.getPath());
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<ImagePrintJob> CREATOR = new Parcelable.Creator<ImagePrintJob>() {
    @Override
    public ImagePrintJob createFromParcel(Parcel in) {
      return new ImagePrintJob(in);
    }

    @Override
    public ImagePrintJob[] newArray(int size) {
      return new ImagePrintJob[size];
    }
  };
}
