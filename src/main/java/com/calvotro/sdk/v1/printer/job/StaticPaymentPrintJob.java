/*
 * A receipt job carrying its order, a Payment object and the payment id. After the base, order and
 * reason/footer bundles written by its parents, it writes one bundle holding paymentId and payment
 * and reads it back last.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v3.payments.Payment;

/**
 * Prints the receipt of a payment of the order it carries.
 */
public class StaticPaymentPrintJob extends StaticReceiptPrintJob {
  public final String paymentId;
  public final Payment payment;

  protected StaticPaymentPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    paymentId = extra.getString("paymentId");
    // The Payment is rebuilt with the bundle's class loader from readExtra. It is null when the
    // key is missing.
    payment = extra.<Payment>getParcelable("payment");
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putString("paymentId", paymentId);
    extra.putParcelable("payment", payment);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<StaticPaymentPrintJob> CREATOR = new Parcelable.Creator<StaticPaymentPrintJob>() {
    @Override
    public StaticPaymentPrintJob createFromParcel(Parcel in) {
      return new StaticPaymentPrintJob(in);
    }

    @Override
    public StaticPaymentPrintJob[] newArray(int size) {
      return new StaticPaymentPrintJob[size];
    }
  };
}
