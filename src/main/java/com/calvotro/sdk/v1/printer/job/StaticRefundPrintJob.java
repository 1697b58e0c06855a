/*
 * A receipt job for a refund of an embedded order that extends StaticOrderBasedPrintJob directly,
 * not StaticReceiptPrintJob. Its parcel therefore has no reason/footer bundle, only the base,
 * order and refundId bundles.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;

/**
 * Prints the receipt of a refund (refundId) of the order it carries.
 */
public class StaticRefundPrintJob extends StaticOrderBasedPrintJob {
  public final String refundId;

  protected StaticRefundPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    refundId = extra.getString("refundId");
  }

  @Override
  public Category getPrinterCategory() {
    // Declares RECEIPT itself, since it does not inherit StaticReceiptPrintJob's category.
    return Category.RECEIPT;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putString("refundId", refundId);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<StaticRefundPrintJob> CREATOR = new Parcelable.Creator<StaticRefundPrintJob>() {
    @Override
    public StaticRefundPrintJob createFromParcel(Parcel in) {
      return new StaticRefundPrintJob(in);
    }

    @Override
    public StaticRefundPrintJob[] newArray(int size) {
      return new StaticRefundPrintJob[size];
    }
  };
}
