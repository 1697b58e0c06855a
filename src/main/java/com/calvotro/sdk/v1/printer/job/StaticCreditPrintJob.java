/*
 * A receipt job that carries its order plus a Credit object and its id. Both go into this class's
 * bundle, written after the three bundles from StaticOrderBasedPrintJob and StaticReceiptPrintJob,
 * and are read back in that order.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v3.payments.Credit;

/**
 * Prints the receipt of a manual refund (credit) of the order it carries.
 */
public class StaticCreditPrintJob extends StaticReceiptPrintJob {
  public final String creditId;
  public final Credit credit;

  protected StaticCreditPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    creditId = extra.getString("creditId");
    // The Credit is rebuilt with the class loader readExtra gave the bundle. It is null if nothing
    // was stored under the key.
    credit = extra.<Credit>getParcelable("credit");
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putString("creditId", creditId);
    extra.putParcelable("credit", credit);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<StaticCreditPrintJob> CREATOR = new Parcelable.Creator<StaticCreditPrintJob>() {
    @Override
    public StaticCreditPrintJob createFromParcel(Parcel in) {
      return new StaticCreditPrintJob(in);
    }

    @Override
    public StaticCreditPrintJob[] newArray(int size) {
      return new StaticCreditPrintJob[size];
    }
  };
}
