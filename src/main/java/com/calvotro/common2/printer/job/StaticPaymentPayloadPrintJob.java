/*
 * Extends an order-based print job with a payment request, a BIN name and a reason, and moves them
 * through a Parcel so the job can be sent to a receipt printer. Reading and writing must keep the
 * same order: the parent's fields first, then a single Bundle whose keys "b", "r" and "p" map to
 * the three fields.
 */
package com.calvotro.common2.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.job.StaticOrderBasedPrintJob;
import com.calvotro.sdk.v3.pay.PaymentRequest;

/**
 * Memory-based print job that carries a payment request directly, along with
 * a BIN name and a reason.
 */
public class StaticPaymentPayloadPrintJob extends StaticOrderBasedPrintJob implements Parcelable {
    public final PaymentRequest payment;
    public final String binName;
    public final String reason;
    

    protected StaticPaymentPayloadPrintJob(Parcel in) {
        super(in);
        // The class loader is given to the Bundle so the payment request can be rebuilt from it,
        // and subclasses that read their own Bundle afterwards rely on this one being consumed
        // first.
        Bundle extra = in.readBundle(getClass().getClassLoader());
        binName = extra.getString("b");
        reason = extra.getString("r");
        payment = extra.getParcelable("p");
    }

    @Override
    public Category getPrinterCategory() {
        return Category.RECEIPT;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        Bundle extra = new Bundle(getClass().getClassLoader());
        extra.putString("b", binName);
        extra.putString("r", reason);
        extra.putParcelable("p", payment);
        out.writeBundle(extra);
    }

    public static final Parcelable.Creator<StaticPaymentPayloadPrintJob> CREATOR = new Parcelable.Creator<StaticPaymentPayloadPrintJob>() {

        @Override
        public StaticPaymentPayloadPrintJob createFromParcel(Parcel in) {
            return new StaticPaymentPayloadPrintJob(in);
        }

        @Override
        public StaticPaymentPayloadPrintJob[] newArray(int size) {
            return new StaticPaymentPayloadPrintJob[size];
        }
    };
}
