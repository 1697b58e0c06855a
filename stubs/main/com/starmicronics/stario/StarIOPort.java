/*
 * Stand-in for the StarIO SDK's port (Star Micronics' printer library, not served by any registry; the
 * device is not rebuilt). It plays a ready Star printer: a "TCP:<ip>" port always opens, a "USB:" port opens
 * while a Star USB device (vendor 0x0519) is attached, the status is always ready (online, cover shut,
 * paper in), and every byte written to a port is kept, by port name, for sentBytes() to hand to a test.
 * searchPrinter finds the attached Star USB printers; no network search is made, so it finds no TCP printer.
 */
package com.starmicronics.stario;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StarIOPort {

  private static final int STAR_USB_VENDOR_ID = 0x0519;
  private static final Map<String, ByteArrayOutputStream> SENT = new HashMap<String, ByteArrayOutputStream>();

  private final String portName;
  private boolean released;

  private StarIOPort(String portName) {
    this.portName = portName;
  }

  public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context)
      throws StarIOPortException {
    if (portName.startsWith("TCP:") && portName.length() > 4) {
      return new StarIOPort(portName);
    }
    if (portName.startsWith("USB:") && !starUsbDevices(context).isEmpty()) {
      return new StarIOPort(portName);
    }
    throw new StarIOPortException("cannot open port " + portName);
  }

  public static void releasePort(StarIOPort port) {
    if (port != null) {
      port.released = true;
    }
  }

  public static List<PortInfo> searchPrinter(String target, Context context) throws StarIOPortException {
    List<PortInfo> found = new ArrayList<PortInfo>();
    if (target.startsWith("USB:")) {
      for (UsbDevice device : starUsbDevices(context)) {
        found.add(new PortInfo("USB:" + device.getSerialNumber(), "", device.getProductName()));
      }
    } else if (!target.startsWith("TCP:")) {
      throw new StarIOPortException("unknown search target " + target);
    }
    return found;
  }

  private static List<UsbDevice> starUsbDevices(Context context) {
    List<UsbDevice> devices = new ArrayList<UsbDevice>();
    UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    if (usb != null) {
      for (UsbDevice device : usb.getDeviceList().values()) {
        if (device.getVendorId() == STAR_USB_VENDOR_ID) {
          devices.add(device);
        }
      }
    }
    return devices;
  }

  public String getPortName() {
    return portName;
  }

  public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
    checkOpen();
    synchronized (SENT) {
      ByteArrayOutputStream sent = SENT.get(portName);
      if (sent == null) {
        sent = new ByteArrayOutputStream();
        SENT.put(portName, sent);
      }
      sent.write(data, offset, size);
    }
  }

  public StarPrinterStatus retreiveStatus() throws StarIOPortException {
    checkOpen();
    return new StarPrinterStatus();
  }

  private void checkOpen() throws StarIOPortException {
    if (released) {
      throw new StarIOPortException("port released: " + portName);
    }
  }

  /** Everything written to the port so far (empty when nothing was). */
  public static byte[] sentBytes(String portName) {
    synchronized (SENT) {
      ByteArrayOutputStream sent = SENT.get(portName);
      return sent == null ? new byte[0] : sent.toByteArray();
    }
  }
}
