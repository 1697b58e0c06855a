/*
 * A receipt-category job on an embedded Order that adds a reason string and a list of footer URIs
 * in a bundle after the base and order bundles. StaticBillPrintJob, StaticCreditPrintJob and
 * StaticPaymentPrintJob each append one more bundle after this one, while
 * StaticGiftReceiptPrintJob appends none.
 */
package com.calvotro.sdk.v1.printer.job;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;

import java.util.ArrayList;

/**
 * Prints the receipt of the order it carries, with a reason line and footer images (footerUris).
 */
public class StaticReceiptPrintJob extends StaticOrderBasedPrintJob {
  public final String reason;
  public final ArrayList<Uri> footerUris;

  protected StaticReceiptPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    reason = extra.getString("reason");
    // Uri is Parcelable, so the list travels as a parcelable ArrayList. The list is null if the
    // key is absent.
    footerUris = extra.<Uri>getParcelableArrayList("footerUris");
  }

  @Override
  public Category getPrinterCategory() {
    return Category.RECEIPT;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putString("reason", reason);
    extra.putParcelableArrayList("footerUris", footerUris);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<StaticReceiptPrintJob> CREATOR = new Parcelable.Creator<StaticReceiptPrintJob>() {
    @Override
    public StaticReceiptPrintJob createFromParcel(Parcel in) {
      return new StaticReceiptPrintJob(in);
    }

    @Override
    public StaticReceiptPrintJob[] newArray(int size) {
      return new StaticReceiptPrintJob[size];
    }
  };
}
