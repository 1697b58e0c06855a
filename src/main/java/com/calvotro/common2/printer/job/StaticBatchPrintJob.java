/*
 * Holds a batch and a report type as a receipt-category print job that can be passed between
 * processes as a Parcel. The Parcel constructor and writeToParcel must stay mirror images: each
 * lets the parent handle its own fields first, then reads or writes one Bundle holding the batch
 * under "b" and the report type's enum name under "t".
 */
package com.calvotro.common2.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v3.payments.Batch;

/**
 * Memory-based print job for batch reprinting.
 */
public class StaticBatchPrintJob extends PrintJob implements Parcelable {
    public enum ReportType {
        BATCH_DETAILS, CARD_DETAILS, SERVER_DETAILS, TOTAL_REPORT, DEVICE_DETAILS, DEVICE_CARD_DETAILS,
    }
    public final Batch batch;
    public final ReportType type;

    protected StaticBatchPrintJob(Parcel in) {
        super(in);
        Bundle extra = in.readBundle(getClass().getClassLoader());
        batch = extra.getParcelable("b");
        // valueOf throws if the stored name matches no constant, so renaming a constant breaks
        // reading parcels written with the old name.
        type = ReportType.valueOf(extra.getString("t"));
    }

    @Override
    public Category getPrinterCategory() {
        return Category.RECEIPT;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        Bundle extra = new Bundle(getClass().getClassLoader());
        extra.putParcelable("b", batch);
        extra.putString("t", type.name());
        out.writeBundle(extra);
    }

    public static final Parcelable.Creator<StaticBatchPrintJob> CREATOR = new Parcelable.Creator<StaticBatchPrintJob>() {

        @Override
        public StaticBatchPrintJob createFromParcel(Parcel in) {
            return new StaticBatchPrintJob(in);
        }

        @Override
        public StaticBatchPrintJob[] newArray(int size) {
            return new StaticBatchPrintJob[size];
        }
    };
}
