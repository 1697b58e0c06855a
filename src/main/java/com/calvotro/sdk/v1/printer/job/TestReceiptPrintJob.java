/*
 * A field-free job that only chooses the RECEIPT category. Its parcel holds just PrintJob's base
 * bundle, written by the inherited writeToParcel and read back by the Parcel constructor.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;

/**
 * Prints the test page on a receipt printer.
 */
public class TestReceiptPrintJob extends PrintJob {
  protected TestReceiptPrintJob(Parcel in) {
    super(in);
  }

  @Override
  public Category getPrinterCategory() {
    return Category.RECEIPT;
  }

  public static final Parcelable.Creator<TestReceiptPrintJob> CREATOR = new Parcelable.Creator<TestReceiptPrintJob>() {
    @Override
    public TestReceiptPrintJob createFromParcel(Parcel in) {
      return new TestReceiptPrintJob(in);
    }

    @Override
    public TestReceiptPrintJob[] newArray(int size) {
      return new TestReceiptPrintJob[size];
    }
  };
}
