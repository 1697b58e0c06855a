/*
 * Reads the merchant's device list through a sync client and finds single devices by serial or id.
 * getDevices fetches the raw payload with the superclass getData, parses it as an elements
 * response and turns each JSON element into a Device. Both lookups call getDevices again on every
 * call, scan the list in order, and return the first match or null.
 */
package com.calvotro.common2.merchantdevices;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.Utils;
import com.calvotro.sdk.SimpleSyncClient;
import com.calvotro.sdk.v3.device.Device;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MerchantDevices extends SimpleSyncClient {
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.merchant.devices");

  public MerchantDevices(Context context) {
    super(context);
  }

  public List<Device> getDevices() {
    List<Device> devices;

    try {
      byte[] payloadBytes = getData();
      // Decodes the bytes with the platform default charset.
      String deviceResponse = new String(payloadBytes);

      devices = Utils.elementsResponseToList(deviceResponse, new StdConverter<JSONObject, Device>() {
        @Override
        public Device convert(JSONObject jsonObject) {
          return new Device(jsonObject);
        }
      });
    } catch (Exception ex) {
      // Any failure, parsing included, returns an empty list instead of throwing, so callers
      // cannot tell a failed read from a merchant with no devices.
      ALog.e(this, ex, "failed deserializing merchant devices data");
      devices = Collections.emptyList();
    }

    return devices;
  }

  public Device getDeviceBySerial() {
    // Looks up the device this code runs on by its build serial.
    return getDeviceBySerial(Build.SERIAL);
  }

  public Device getDeviceBySerial(String serial) {
    Device deviceBySerial = null;

    List<Device> devices = getDevices();

    for (Device device : devices) {
      // The argument is the receiver of equals, so a null serial throws NullPointerException once
      // the list has any device.
      if (serial.equals(device.getSerial())) {
        deviceBySerial = device;
        break;
      }
    }

    return deviceBySerial;
  }

  public Device getDeviceById(String id) {
    Device deviceById = null;

    List<Device> devices = getDevices();

    for (Device device : devices) {
      if (id.equals(device.getId())) {
        deviceById = device;
        break;
      }
    }

    return deviceById;
  }

  @Override
  protected String getAuthority() {
    // Gives the superclass the authority part of AUTHORITY_URI as the source it reads from.
    return AUTHORITY_URI.getAuthority();
  }
}
