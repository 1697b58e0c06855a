/*
 * A ReceiptPrintJob that adds a bin name. It parcels as its parent's data followed by a Bundle
 * with "binName", and the Parcel constructor reads them back in the same order.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Prints the bill of an order (orderId) before payment, under a bin name.
 */
public class BillPrintJob extends ReceiptPrintJob {
  public final String binName;

  protected BillPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    // A bundle without the key yields a null binName rather than failing.
    binName = extra.getString("binName");
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putString("binName", binName);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<BillPrintJob> CREATOR = new Parcelable.Creator<BillPrintJob>() {
    @Override
    public BillPrintJob createFromParcel(Parcel in) {
      return new BillPrintJob(in);
    }

    @Override
    public BillPrintJob[] newArray(int size) {
      return new BillPrintJob[size];
    }
  };
}
