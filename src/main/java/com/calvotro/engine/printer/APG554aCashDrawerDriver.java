/*
 * Pops a USB cash drawer by sending the two-byte CMD_POP as a control transfer while holding
 * interface 0. The connection is opened first and the interface claimed; nested finally blocks
 * release the interface and then close the connection, so true comes back only if every step
 * succeeded.
 */
package com.calvotro.engine.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class APG554aCashDrawerDriver {
  public static boolean pop(Context context, UsbDevice device) {
    if (device == null) {
      return false;
    }

    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    UsbDeviceConnection connection = manager.openDevice(device);

    if (connection == null) {
      return false;
    }

    try {
      UsbInterface intf = device.getInterface(0);

      if (intf == null) {
        return false;
      }

      if (!connection.claimInterface(intf, true)) {
        return false;
      }

      try {
        int result =
            connection.controlTransfer(
                0x21,
                9,
                0x200,
                0,
                CMD_POP,
                CMD_POP.length,
                0);

        // The transfer counts only when it moved all CMD_POP.length bytes, here 2; a negative
        // error code also returns false.
        if (result != CMD_POP.length) {
          return false;
        }

      } finally {
        connection.releaseInterface(intf);
      }

    } finally {
      connection.close();
    }

    return true;
  }

  private static final byte[] CMD_POP = {0, 0x01};
}
