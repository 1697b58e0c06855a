/*
 * A field-free job that only chooses the ORDER category. Its parcel holds just PrintJob's base
 * bundle, written by the inherited writeToParcel and read back by the Parcel constructor.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;

/**
 * Prints the test page on an order printer.
 */
public class TestOrderPrintJob extends PrintJob {
  protected TestOrderPrintJob(Parcel in) {
    super(in);
  }

  @Override
  public Category getPrinterCategory() {
    return Category.ORDER;
  }

  public static final Parcelable.Creator<TestOrderPrintJob> CREATOR = new Parcelable.Creator<TestOrderPrintJob>() {
    @Override
    public TestOrderPrintJob createFromParcel(Parcel in) {
      return new TestOrderPrintJob(in);
    }

    @Override
    public TestOrderPrintJob[] newArray(int size) {
      return new TestOrderPrintJob[size];
    }
  };
}
