package com.calvotro.common2.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.job.StaticCreditPrintJob;

/**
 * Memory-based print job for credit decline receipt.
 * <p>
 *   A print job that can directly included a credit decline object rather
 *   than indirectly via an order. Note: this is not conceptually a customer receipt.
 * </p>
 */
@SuppressWarnings("deprecation")
public class StaticCreditDeclinePrintJob extends StaticCreditPrintJob implements Parcelable {
    /**
     * This still reads one bundle, so the parcel position matches writeToParcel. That holds even
     * though the bundle carries nothing.
     */
    protected StaticCreditDeclinePrintJob(Parcel in) {
        super(in);
        @SuppressWarnings("unused")
        Bundle extra = in.readBundle(getClass().getClassLoader());
        // This class doesn't add any significant data.  It's presence overrides
        // the behavior of StaticCreditPrintJob so that it prints as a decline receipt
        // instead of as a credit receipt.
    }

    @Override
    public Category getPrinterCategory() {
        return Category.RECEIPT;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // An empty bundle is written so the layout stays "parent state, then one bundle", which is
        // what the constructor reads back. Leaving it out would push the read past this job's
        // data.
        super.writeToParcel(out, flags);
        Bundle extra = new Bundle();
        out.writeBundle(extra);
    }

    /**
     * Android needs a separate CREATOR here, or createFromParcel would build the parent type and
     * this job would print as a credit receipt.
     */
    public static final Parcelable.Creator<StaticCreditDeclinePrintJob> CREATOR = new Parcelable.Creator<StaticCreditDeclinePrintJob>() {

        @Override
        public StaticCreditDeclinePrintJob createFromParcel(Parcel in) {
            return new StaticCreditDeclinePrintJob(in);
        }

        @Override
        public StaticCreditDeclinePrintJob[] newArray(int size) {
            return new StaticCreditDeclinePrintJob[size];
        }
    };
}
