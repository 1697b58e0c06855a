/*
 * An order-printer job that carries its Order, a list of item ids and two flags, and can be made
 * through Builder or rebuilt from a parcel. build() hands the Builder to the private constructor,
 * which passes printToAny, flags and order up to StaticOrderBasedPrintJob and keeps the rest. In a
 * parcel its bundle follows the base and order bundles.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v3.order.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints the order ticket of the order it carries, for its line items (itemIds, or all), on an order
 * printer. markPrinted marks those items printed; a reprint of printed items needs reprintAllowed (or a
 * manager).
 */
public class StaticOrderPrintJob extends StaticOrderBasedPrintJob {
  public final ArrayList<String> itemIds;
  public final boolean markPrinted;
  public final boolean reprintAllowed;

  /**
   * The builder's itemIds reference is taken as is. The copying happens earlier, in
   * Builder.itemIds.
   */
  private StaticOrderPrintJob(Builder b) {
    super(b.printToAny, b.flags, b.order);
    itemIds = b.itemIds;
    markPrinted = b.markPrinted;
    reprintAllowed = b.reprintAllowed;
  }

  protected StaticOrderPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    itemIds = extra.getStringArrayList("itemIds");
    markPrinted = extra.getBoolean("markPrinted");
    reprintAllowed = extra.getBoolean("reprintAllowed");
  }

  @Override
  public Category getPrinterCategory() {
    return Category.ORDER;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putStringArrayList("itemIds", itemIds);
    extra.putBoolean("markPrinted", markPrinted);
    extra.putBoolean("reprintAllowed", reprintAllowed);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<StaticOrderPrintJob> CREATOR = new Parcelable.Creator<StaticOrderPrintJob>() {
    @Override
    public StaticOrderPrintJob createFromParcel(Parcel in) {
      return new StaticOrderPrintJob(in);
    }

    @Override
    public StaticOrderPrintJob[] newArray(int size) {
      return new StaticOrderPrintJob[size];
    }
  };

  public static class Builder {
    /**
     * No builder method sets this except staticOrderPrintJob, so a fresh builder produces
     * printToAny false.
     */
    private boolean printToAny;
    /**
     * Starts at 0 and only gains bits through flag(), for example flag(1) then flag(4) gives 5.
     */
    private int flags;
    private Order order;
    private ArrayList<String> itemIds;
    private boolean markPrinted;
    private boolean reprintAllowed;

    /** Starts from a copy of the job. */
    public Builder staticOrderPrintJob(StaticOrderPrintJob job) {
      // Values are copied field by field, but order and itemIds end up as the same objects the
      // source job holds.
      printToAny = job.printToAny;
      flags = job.flags;
      order = job.order;
      itemIds = job.itemIds;
      markPrinted = job.markPrinted;
      reprintAllowed = job.reprintAllowed;
      return this;
    }

    public Builder order(Order order) {
      this.order = order;
      return this;
    }

    public Builder itemIds(List<String> itemIds) {
      // Copies into a new ArrayList so later edits to the caller's list do not reach the job; null
      // stays null.
      this.itemIds = itemIds == null ? null : new ArrayList<String>(itemIds);
      return this;
    }

    public Builder markPrinted(boolean markPrinted) {
      this.markPrinted = markPrinted;
      return this;
    }

    public Builder reprintAllowed(boolean reprintAllowed) {
      this.reprintAllowed = reprintAllowed;
      return this;
    }

    public Builder flag(int flags) {
      // ORs the bits in rather than replacing them: flag(1) then flag(2) leaves 3, and no method
      // removes a bit.
      this.flags |= flags;
      return this;
    }

    public StaticOrderPrintJob build() {
      // Nothing is checked here, so a null order or null itemIds passes into the job unchanged.
      return new StaticOrderPrintJob(this);
    }
  }
}
