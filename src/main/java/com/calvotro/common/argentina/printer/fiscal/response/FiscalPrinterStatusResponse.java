/*
 * Adds hardware and logic printer states to the basic response and parcels them as a second Bundle
 * after the base one. A failed response built directly gets OFFLINE and UNKNOWN. A successful one
 * keeps both states null unless it was unparcelled with values.
 */
package com.calvotro.common.argentina.printer.fiscal.response;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class FiscalPrinterStatusResponse extends FiscalPrinterResponse implements Parcelable {

  private FiscalPrinterHardwareStatus fiscalPrinterHardwareStatus;
  private FiscalPrinterLogicStatus fiscalPrinterLogicStatus;

  public FiscalPrinterStatusResponse(boolean success, String errorMessage) {
    super (success,errorMessage);
    if(!success){
      fiscalPrinterHardwareStatus = FiscalPrinterHardwareStatus.OFFLINE;
      fiscalPrinterLogicStatus = FiscalPrinterLogicStatus.UNKNOWN;
    }
  }

  protected FiscalPrinterStatusResponse(Parcel in) {
    super(in);
    // Reads the second Bundle. -1 marks null; any other value indexes the enum's values(), so 3
    // gives LOW_PAPER.
    Bundle bundle = in.readBundle(getClass().getClassLoader());
    int hardwareStatus = bundle.getInt("status_hard",-1);
    int logicStatus = bundle.getInt("status_logic",-1);
    fiscalPrinterHardwareStatus = (hardwareStatus == -1 ? null:FiscalPrinterHardwareStatus.values()[hardwareStatus]);
    fiscalPrinterLogicStatus = (logicStatus == -1 ? null:FiscalPrinterLogicStatus.values()[logicStatus]);
  }

  public static final Creator<FiscalPrinterStatusResponse> CREATOR = new Creator<FiscalPrinterStatusResponse>() {
    @Override
    public FiscalPrinterStatusResponse createFromParcel(Parcel in) {
      return new FiscalPrinterStatusResponse(in);
    }

    @Override
    public FiscalPrinterStatusResponse[] newArray(int size) {
      return new FiscalPrinterStatusResponse[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The base Bundle is written first, matching the order in which the Parcel constructor reads
    // them.
    super.writeToParcel(dest, flags);
    Bundle bundle = new Bundle();
    // Ordinals tie the parcel format to enum order, so writer and reader need identical enum
    // declarations.
    bundle.putInt("status_hard", (fiscalPrinterHardwareStatus == null ? -1 : fiscalPrinterHardwareStatus.ordinal()));
    bundle.putInt("status_logic", (fiscalPrinterLogicStatus == null ? -1 : fiscalPrinterLogicStatus.ordinal()));

    dest.writeBundle(bundle);
  }

  public FiscalPrinterHardwareStatus getFiscalPrinterHardwareStatus() {
    return fiscalPrinterHardwareStatus;
  }

  public FiscalPrinterLogicStatus getFiscalPrinterLogicStatus() {
    return fiscalPrinterLogicStatus;
  }
}
