/*
 * Adds no fields to StaticReceiptPrintJob, so it writes no bundle and reads back only the base,
 * order and reason/footer bundles. Its CREATOR restores the job as this subclass.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Prints a gift receipt (no prices) of the order it carries.
 */
public class StaticGiftReceiptPrintJob extends StaticReceiptPrintJob {
  protected StaticGiftReceiptPrintJob(Parcel in) {
    super(in);
  }

  public static final Parcelable.Creator<StaticGiftReceiptPrintJob> CREATOR = new Parcelable.Creator<StaticGiftReceiptPrintJob>() {
    @Override
    public StaticGiftReceiptPrintJob createFromParcel(Parcel in) {
      return new StaticGiftReceiptPrintJob(in);
    }

    @Override
    public StaticGiftReceiptPrintJob[] newArray(int size) {
      return new StaticGiftReceiptPrintJob[size];
    }
  };
}
