/*
 * A receipt job for one payment of an order. Its parcel holds the base bundle, ReceiptPrintJob's
 * orderId bundle, then a third bundle with paymentId, and it keeps the RECEIPT category from
 * ReceiptPrintJob.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Prints the receipt of one payment (paymentId) of an order (orderId).
 */
public class PaymentPrintJob extends ReceiptPrintJob {
  public final String paymentId;

  protected PaymentPrintJob(Parcel in) {
    super(in);
    // This is the third bundle, so it can only be read once both parent constructors have consumed
    // theirs.
    Bundle extra = readExtra(in);
    paymentId = extra.getString("paymentId");
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putString("paymentId", paymentId);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<PaymentPrintJob> CREATOR = new Parcelable.Creator<PaymentPrintJob>() {
    @Override
    public PaymentPrintJob createFromParcel(Parcel in) {
      return new PaymentPrintJob(in);
    }

    @Override
    public PaymentPrintJob[] newArray(int size) {
      return new PaymentPrintJob[size];
    }
  };
}
