/*
 * Print job for a gift card transaction that carries one GiftCardResponse and always asks for the
 * receipt printer. It parcels as PrintJob's fields followed by a Bundle holding the response, read
 * back in the same order by the Parcel constructor.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v3.payments.GiftCardResponse;

/**
 * Prints the receipt of a gift card transaction.
 */
public class GiftCardPrintJob extends PrintJob {
  public final GiftCardResponse giftCardResponse;

  protected GiftCardPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    // Reads the bundle written after the base fields; an absent key gives a null response.
    giftCardResponse = extra.<GiftCardResponse>getParcelable("giftCardResponse");
  }

  @Override
  public Category getPrinterCategory() {
    return Category.RECEIPT;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    // Must be written after super.writeToParcel, matching the constructor that reads base fields
    // before this bundle.
    extra.putParcelable("giftCardResponse", giftCardResponse);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<GiftCardPrintJob> CREATOR = new Parcelable.Creator<GiftCardPrintJob>() {
    @Override
    public GiftCardPrintJob createFromParcel(Parcel in) {
      return new GiftCardPrintJob(in);
    }

    @Override
    public GiftCardPrintJob[] newArray(int size) {
      return new GiftCardPrintJob[size];
    }
  };
}
