/*
 * Lists the devices the USB service reports as attached, one line a device, in USB_DEVICES.
 * Without the service the value is empty.
 */
package com.calvotro.common2.crash.collector;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.calvotro.common2.crash.DataMap;

import java.util.Map;

/**
 * The attached USB devices, one a line: "name vendorId:productId" (hex).
 */
public class UsbInfoCollector extends Collector {
  @Override
  public Map<String, String> collect(Context context) {
    Map<String, String> data = new DataMap();
    UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    StringBuilder sb = new StringBuilder();
    if (usb != null) {
      for (UsbDevice device : usb.getDeviceList().values()) {
        // Lines are joined by newlines, with none at the end.
        sb.append(sb.length() > 0 ? "\n" : "")
            .append(device.getDeviceName()).append(' ')
            .append(String.format("%04x:%04x", device.getVendorId(), device.getProductId()));
      }
    }
    data.put("USB_DEVICES", sb.toString());
    return data;
  }
}
