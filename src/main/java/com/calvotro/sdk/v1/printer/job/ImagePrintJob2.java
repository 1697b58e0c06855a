/*
 * Adds no fields to ViewPrintJob and writes no bundle of its own, so its parcel holds only the
 * base and image-file bundles; the CREATOR rebuilds the job as this subclass, with the RECEIPT
 * category it inherits.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Prints image files (paths or content URIs) on the receipt printer.
 */
public class ImagePrintJob2 extends ViewPrintJob {
  protected ImagePrintJob2(Parcel in) {
    super(in);
  }

  public static final Parcelable.Creator<ImagePrintJob2> CREATOR = new Parcelable.Creator<ImagePrintJob2>() {
    @Override
    public ImagePrintJob2 createFromParcel(Parcel in) {
      return new ImagePrintJob2(in);
    }

    @Override
    public ImagePrintJob2[] newArray(int size) {
      return new ImagePrintJob2[size];
    }
  };
}
