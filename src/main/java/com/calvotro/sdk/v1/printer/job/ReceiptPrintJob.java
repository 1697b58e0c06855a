/*
 * A receipt-category job naming an order by orderId. Its orderId bundle comes right after
 * PrintJob's base bundle, and PaymentPrintJob and RefundPrintJob each append one more bundle after
 * it.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;

/**
 * Prints the customer receipt of an order (orderId), read from the orders provider.
 */
public class ReceiptPrintJob extends PrintJob {
  public final String orderId;

  protected ReceiptPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    orderId = extra.getString("orderId");
  }

  @Override
  public Category getPrinterCategory() {
    return Category.RECEIPT;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Subclasses call this before writing their own bundle, so for this class and its subclasses
    // the orderId bundle sits second in the parcel.
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putString("orderId", orderId);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<ReceiptPrintJob> CREATOR = new Parcelable.Creator<ReceiptPrintJob>() {
    @Override
    public ReceiptPrintJob createFromParcel(Parcel in) {
      return new ReceiptPrintJob(in);
    }

    @Override
    public ReceiptPrintJob[] newArray(int size) {
      return new ReceiptPrintJob[size];
    }
  };
}
