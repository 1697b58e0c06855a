package com.calvotro.sdk.v3.merchant;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.calvotro.sdk.v1.CallConnector;
import com.calvotro.sdk.v3.device.Device;

/**
 * Reads the merchant's devices from the merchant devices provider: this device (found by the serial the provider
 * reports) or a device by its id. Both block on the provider; null when no row matches.
 */
public class MerchantDevicesV2Connector extends CallConnector {

  public MerchantDevicesV2Connector(Context context) {
    super(context, MerchantDevicesV2Contract.AUTHORITY_URI);
  }

  /** This device: the row whose serial is the one the provider's getSerial call answers. */
  public Device getDevice() {
    Bundle result = call("getSerial", null);
    String serial = result == null ? null : result.getString("result_serial");
    return serial == null ? null : getDeviceBy("serial", serial);
  }

  public Device getDeviceById(String id) {
    return getDeviceBy("id", id);
  }

  private Device getDeviceBy(String column, String value) {
    Cursor cursor = context.getContentResolver().query(MerchantDevicesV2Contract.Device.CONTENT_URI, null,
        column + "=?", new String[] {value}, null);
    try {
      return cursor != null && cursor.moveToFirst() ? MerchantDevicesV2Contract.Device.fromCursor(cursor) : null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
}
