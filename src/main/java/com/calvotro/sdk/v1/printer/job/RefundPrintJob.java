/*
 * A receipt job for one refund of an order. After the base and orderId bundles its parents write,
 * it appends a bundle holding refundId and reads all three back in that order.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Prints the receipt of a refund (refundId) of an order (orderId).
 */
public class RefundPrintJob extends ReceiptPrintJob {
  public final String refundId;

  protected RefundPrintJob(Parcel in) {
    super(in);
    // This is the third bundle. If the key is missing, refundId is null.
    Bundle extra = readExtra(in);
    refundId = extra.getString("refundId");
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putString("refundId", refundId);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<RefundPrintJob> CREATOR = new Parcelable.Creator<RefundPrintJob>() {
    @Override
    public RefundPrintJob createFromParcel(Parcel in) {
      return new RefundPrintJob(in);
    }

    @Override
    public RefundPrintJob[] newArray(int size) {
      return new RefundPrintJob[size];
    }
  };
}
