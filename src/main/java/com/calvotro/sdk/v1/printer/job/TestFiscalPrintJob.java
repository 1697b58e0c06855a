/*
 * A field-free job whose only behaviour is choosing the FISCAL category. Its parcel holds just
 * PrintJob's base bundle, written by the inherited writeToParcel and read back by the Parcel
 * constructor.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;

/**
 * Prints the test document on the fiscal printer.
 */
public class TestFiscalPrintJob extends PrintJob {
  protected TestFiscalPrintJob(Parcel in) {
    super(in);
  }

  @Override
  public Category getPrinterCategory() {
    return Category.FISCAL;
  }

  public static final Parcelable.Creator<TestFiscalPrintJob> CREATOR = new Parcelable.Creator<TestFiscalPrintJob>() {
    @Override
    public TestFiscalPrintJob createFromParcel(Parcel in) {
      return new TestFiscalPrintJob(in);
    }

    @Override
    public TestFiscalPrintJob[] newArray(int size) {
      return new TestFiscalPrintJob[size];
    }
  };
}
