package com.calvotro.common2.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;

/**
 * Memory-based print job for credit decline receipt.
 * <p>
 *   A print job that can directly include a credit decline object but indirectly point an order.
 *   Note: this is not conceptually a customer receipt.
 * </p>
 */
public class StaticDeclinePrintJob extends StaticPaymentPayloadPrintJob implements Parcelable {
    /**
     * This reads the single bundle written by writeToParcel. It holds no entries, so no class
     * loader is passed.
     */
    protected StaticDeclinePrintJob(Parcel in) {
        super(in);
        @SuppressWarnings("unused")
        Bundle extra = in.readBundle();
        // This class doesn't add any significant data.  It's presence overrides
        // the behavior of StaticPaymentPayloadPrintJob so that it prints as a decline receipt.
    }

    @Override
    public Category getPrinterCategory() {
        return Category.RECEIPT;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This writes an empty bundle after the parent state so the constructor's readBundle
        // always has something to read. Add fields here and in the constructor together.
        super.writeToParcel(out, flags);
        Bundle extra = new Bundle();
        out.writeBundle(extra);
    }

    /**
     * Android needs this CREATOR so the parcel rebuilds as this type and keeps the decline
     * printing.
     */
    public static final Parcelable.Creator<StaticDeclinePrintJob> CREATOR = new Parcelable.Creator<StaticDeclinePrintJob>() {

        @Override
        public StaticDeclinePrintJob createFromParcel(Parcel in) {
            return new StaticDeclinePrintJob(in);
        }

        @Override
        public StaticDeclinePrintJob[] newArray(int size) {
            return new StaticDeclinePrintJob[size];
        }
    };
}
