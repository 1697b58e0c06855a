package com.calvotro.common2.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.job.StaticPaymentPrintJob;

/**
 * Memory-based print job for payment decline receipt.
 * <p>
 *   It carries the declined payment and its order like StaticPaymentPrintJob; its presence makes it print
 *   as a decline receipt. Note: this is not conceptually a customer receipt.
 * </p>
 */
public class StaticPaymentDeclinePrintJob extends StaticPaymentPrintJob implements Parcelable {
    /**
     * Reads the (empty) bundle that writeToParcel writes after the parent state.
     */
    protected StaticPaymentDeclinePrintJob(Parcel in) {
        super(in);
        @SuppressWarnings("unused")
        Bundle extra = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public Category getPrinterCategory() {
        return Category.RECEIPT;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeBundle(new Bundle());
    }

    public static final Parcelable.Creator<StaticPaymentDeclinePrintJob> CREATOR = new Parcelable.Creator<StaticPaymentDeclinePrintJob>() {

        @Override
        public StaticPaymentDeclinePrintJob createFromParcel(Parcel in) {
            return new StaticPaymentDeclinePrintJob(in);
        }

        @Override
        public StaticPaymentDeclinePrintJob[] newArray(int size) {
            return new StaticPaymentDeclinePrintJob[size];
        }
    };
}
