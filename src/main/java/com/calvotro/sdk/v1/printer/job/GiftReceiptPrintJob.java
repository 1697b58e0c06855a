/*
 * A ReceiptPrintJob with no fields of its own: its parcel form is exactly its parent's, and its
 * CREATOR rebuilds this subtype instead of the parent.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Prints a gift receipt (no prices) of an order (orderId).
 */
public class GiftReceiptPrintJob extends ReceiptPrintJob {
  protected GiftReceiptPrintJob(Parcel in) {
    // Reads nothing beyond the parent's data, so no extra Bundle is written or expected.
    super(in);
  }

  public static final Parcelable.Creator<GiftReceiptPrintJob> CREATOR = new Parcelable.Creator<GiftReceiptPrintJob>() {
    @Override
    public GiftReceiptPrintJob createFromParcel(Parcel in) {
      return new GiftReceiptPrintJob(in);
    }

    @Override
    public GiftReceiptPrintJob[] newArray(int size) {
      return new GiftReceiptPrintJob[size];
    }
  };
}
