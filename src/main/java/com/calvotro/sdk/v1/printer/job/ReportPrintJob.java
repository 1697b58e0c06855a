/*
 * A view-image job tagged with a report type. The enum travels as its name string in a bundle
 * placed after ViewPrintJob's image-file bundle.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Prints a rendered report (image files) of a type on the receipt printer.
 */
public class ReportPrintJob extends ViewPrintJob {
  public enum ReportType {
    PAYMENTS, ITEMS, TAXES, DISCOUNTS
  }

  public final ReportType type;

  protected ReportPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    // A null name stays null. Otherwise valueOf maps the name back, so "TAXES" gives
    // ReportType.TAXES, and a name that is not a constant throws IllegalArgumentException.
    type = extra.getString("type") == null ? null : ReportType.valueOf(extra.getString("type"));
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    // The name is stored, not the ordinal, so decoding depends on the constant names rather than
    // their order in the enum.
    extra.putString("type", type == null ? null : type.name());
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<ReportPrintJob> CREATOR = new Parcelable.Creator<ReportPrintJob>() {
    @Override
    public ReportPrintJob createFromParcel(Parcel in) {
      return new ReportPrintJob(in);
    }

    @Override
    public ReportPrintJob[] newArray(int size) {
      return new ReportPrintJob[size];
    }
  };
}
