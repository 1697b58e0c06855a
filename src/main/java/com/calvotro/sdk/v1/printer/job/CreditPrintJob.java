/*
 * A ReceiptPrintJob that adds the id of a credit. It parcels as its parent's data followed by a
 * Bundle with "creditId", and the Parcel constructor reads them back in that order.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Prints the receipt of a manual refund (creditId) of an order (orderId).
 */
public class CreditPrintJob extends ReceiptPrintJob {
  public final String creditId;

  protected CreditPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    // A missing key leaves creditId null.
    creditId = extra.getString("creditId");
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    // Appended after super's data so the constructor's readExtra finds it next.
    extra.putString("creditId", creditId);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<CreditPrintJob> CREATOR = new Parcelable.Creator<CreditPrintJob>() {
    @Override
    public CreditPrintJob createFromParcel(Parcel in) {
      return new CreditPrintJob(in);
    }

    @Override
    public CreditPrintJob[] newArray(int size) {
      return new CreditPrintJob[size];
    }
  };
}
