/*
 * An abstract base that stores a whole Order in a bundle right after PrintJob's base bundle. The
 * direct constructor and the Parcel constructor both set order, and each subclass picks the
 * printer category.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;

import com.calvotro.sdk.v3.order.Order;

/**
 * A job that carries its order itself rather than an order id.
 */
public abstract class StaticOrderBasedPrintJob extends PrintJob {
  public final Order order;

  protected StaticOrderBasedPrintJob(boolean printToAny, int flags, Order order) {
    super(printToAny, flags);
    this.order = order;
  }

  protected StaticOrderBasedPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    // The Order parcelable is rebuilt through the class loader readExtra passes to readBundle. It
    // is null if absent.
    order = extra.<Order>getParcelable("order");
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putParcelable("order", order);
    out.writeBundle(extra);
  }
}
