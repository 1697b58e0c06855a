/*
 * A receipt-category job built on StaticReceiptPrintJob that adds a binName, a markPrinted flag
 * and a list of item ids. Its bundle is the fourth in the parcel, after the base, order and
 * reason/footer bundles, and is read back in that position.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Prints the bill of the order it carries; markPrinted marks its line items (itemIds, or all) printed.
 */
public class StaticBillPrintJob extends StaticReceiptPrintJob {
  public final String binName;
  public final boolean markPrinted;
  public final ArrayList<String> itemIds;

  protected StaticBillPrintJob(Parcel in) {
    super(in);
    // Read fourth, after the base bundle, the order bundle and StaticReceiptPrintJob's
    // reason/footerUris bundle.
    Bundle extra = readExtra(in);
    binName = extra.getString("binName");
    // getBoolean yields false when the key is absent.
    markPrinted = extra.getBoolean("markPrinted");
    itemIds = extra.getStringArrayList("itemIds");
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putString("binName", binName);
    extra.putBoolean("markPrinted", markPrinted);
    extra.putStringArrayList("itemIds", itemIds);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<StaticBillPrintJob> CREATOR = new Parcelable.Creator<StaticBillPrintJob>() {
    @Override
    public StaticBillPrintJob createFromParcel(Parcel in) {
      return new StaticBillPrintJob(in);
    }

    @Override
    public StaticBillPrintJob[] newArray(int size) {
      return new StaticBillPrintJob[size];
    }
  };
}
