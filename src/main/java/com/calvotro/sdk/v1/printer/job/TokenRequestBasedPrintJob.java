/*
 * A receipt-category job built from a TokenRequest instead of an order. Its bundle holds the token
 * request parcelable and a reason string, follows PrintJob's base bundle, and is read back in that
 * order.
 */
package com.calvotro.sdk.v1.printer.job;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v3.payments.TokenRequest;

/**
 * Prints the receipt of a card token request (such as a card verification), with a reason line.
 */
public class TokenRequestBasedPrintJob extends PrintJob {
  public final TokenRequest tokenRequest;
  public final String reason;

  protected TokenRequestBasedPrintJob(Parcel in) {
    super(in);
    Bundle extra = readExtra(in);
    // TokenRequest is rebuilt through the class loader readExtra set on the bundle. The keys here
    // must match those in writeToParcel.
    tokenRequest = extra.<TokenRequest>getParcelable("tokenRequest");
    reason = extra.getString("reason");
  }

  @Override
  public Category getPrinterCategory() {
    return Category.RECEIPT;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    Bundle extra = new Bundle();
    extra.putParcelable("tokenRequest", tokenRequest);
    extra.putString("reason", reason);
    out.writeBundle(extra);
  }

  public static final Parcelable.Creator<TokenRequestBasedPrintJob> CREATOR = new Parcelable.Creator<TokenRequestBasedPrintJob>() {
    @Override
    public TokenRequestBasedPrintJob createFromParcel(Parcel in) {
      return new TokenRequestBasedPrintJob(in);
    }

    @Override
    public TokenRequestBasedPrintJob[] newArray(int size) {
      return new TokenRequestBasedPrintJob[size];
    }
  };
}
