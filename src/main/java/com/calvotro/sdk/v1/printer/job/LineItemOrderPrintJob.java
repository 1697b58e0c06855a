/*
 * Adds no fields to OrderPrintJob, so it inherits the orderId bundle, the ORDER category and
 * writeToParcel; its CREATOR runs the parent's Parcel constructor so the job comes back as this
 * subclass.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Prints the order ticket of an order (orderId), for its line items.
 */
public class LineItemOrderPrintJob extends OrderPrintJob {
  protected LineItemOrderPrintJob(Parcel in) {
    super(in);
  }

  public static final Parcelable.Creator<LineItemOrderPrintJob> CREATOR = new Parcelable.Creator<LineItemOrderPrintJob>() {
    @Override
    public LineItemOrderPrintJob createFromParcel(Parcel in) {
      return new LineItemOrderPrintJob(in);
    }

    @Override
    public LineItemOrderPrintJob[] newArray(int size) {
      return new LineItemOrderPrintJob[size];
    }
  };
}
