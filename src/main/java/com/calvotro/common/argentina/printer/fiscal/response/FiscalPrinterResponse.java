/*
 * Base result of a fiscal printer call, holding a success flag and an error message. Both are
 * parcelled inside a nested Bundle so the result can travel in a provider reply.
 */
package com.calvotro.common.argentina.printer.fiscal.response;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class FiscalPrinterResponse implements Parcelable {

  private boolean success;
  private String errorMessage;

  /**
   * The no-argument form means success with an empty message.
   */
  public FiscalPrinterResponse() {
    this.success = true;
    this.errorMessage = "";
  }

  public FiscalPrinterResponse(boolean success, String errorMessage){
    this.success = success;
    this.errorMessage = errorMessage;
  }
  protected FiscalPrinterResponse(Parcel in) {
    Bundle bundle = in.readBundle(getClass().getClassLoader());
    // Reads what writeToParcel wrote, with success stored as a byte where nonzero means true.
    success = (bundle.getByte("success") != 0);
    errorMessage = bundle.getString("error_msg");
  }

  public static final Creator<FiscalPrinterResponse> CREATOR = new Creator<FiscalPrinterResponse>() {
    @Override
    public FiscalPrinterResponse createFromParcel(Parcel in) {
      return new FiscalPrinterResponse(in);
    }

    @Override
    public FiscalPrinterResponse[] newArray(int size) {
      return new FiscalPrinterResponse[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    Bundle bundle = new Bundle();
    bundle.putByte("success", (byte) (this.success ? 1 : 0));
    bundle.putString("error_msg", this.errorMessage);
    // Wrapping the fields in a Bundle lets subclasses append their own Bundle after this one; the
    // read order must match the write order.
    dest.writeBundle(bundle);
  }

}
