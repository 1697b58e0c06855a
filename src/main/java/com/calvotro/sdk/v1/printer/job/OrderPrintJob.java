/*
 * An order-printer job that names its order only by orderId. It appends one bundle with the id
 * after PrintJob's base bundle and reads the bundles back in the order it wrote them.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;

/**
 * Prints the order (kitchen) ticket of an order (orderId) on an order printer.
 */
public class OrderPrintJob extends PrintJob {
  public final String orderId;

  protected OrderPrintJob(Parcel in) {
    super(in);
    // This is the second bundle in the stream, and the key here must match the one writeToParcel
    // uses below.
    Bundle extra = readExtra(in);
    orderId = extra.getString("orderId");
  }

  @Override
  public Category getPrinterCategory() {
    return Category.ORDER;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The parent's bundle goes first so the Parcel constructor chain, which reads the base bundle
    // before this one, stays aligned.
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putString("orderId", orderId);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<OrderPrintJob> CREATOR = new Parcelable.Creator<OrderPrintJob>() {
    @Override
    public OrderPrintJob createFromParcel(Parcel in) {
      return new OrderPrintJob(in);
    }

    @Override
    public OrderPrintJob[] newArray(int size) {
      return new OrderPrintJob[size];
    }
  };
}
