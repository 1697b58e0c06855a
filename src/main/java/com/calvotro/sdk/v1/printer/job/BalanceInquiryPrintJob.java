/*
 * Print job for a balance inquiry that carries one Payment and asks for the receipt printer. Its
 * parcel form is PrintJob's fields followed by a Bundle holding the payment, and the Parcel
 * constructor reads them back in that same order.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v3.payments.Payment;

/**
 * Prints the result of a balance inquiry.
 */
public class BalanceInquiryPrintJob extends PrintJob {
  public final Payment payment;

  protected BalanceInquiryPrintJob(Parcel in) {
    super(in);
    // super(in) consumes the base fields first, so the Bundle read here is the one writeToParcel
    // appends after them.
    Bundle extra = readExtra(in);
    payment = extra.<Payment>getParcelable("payment");
  }

  @Override
  public Category getPrinterCategory() {
    return Category.RECEIPT;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putParcelable("payment", payment);
    // The bundle must follow super's fields to match the constructor's read order; an absent
    // payment key reads back as null.
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<BalanceInquiryPrintJob> CREATOR = new Parcelable.Creator<BalanceInquiryPrintJob>() {
    @Override
    public BalanceInquiryPrintJob createFromParcel(Parcel in) {
      return new BalanceInquiryPrintJob(in);
    }

    @Override
    public BalanceInquiryPrintJob[] newArray(int size) {
      return new BalanceInquiryPrintJob[size];
    }
  };
}
