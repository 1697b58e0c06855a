/*
 * Immutable value pairing a USB vendor id with a product id, so devices can be compared or used as
 * hash keys, with one predefined identifier. equals and hashCode both use both ids, so equal
 * identifiers always hash alike.
 */
package com.calvotro.engine.io;

import android.hardware.usb.UsbDevice;

public class UsbDeviceIdentifier {
  public static final UsbDeviceIdentifier IDTECH_RSA_TRANSARMOR_SECUREMAG = new UsbDeviceIdentifier(
      0xACD, 0x2010);

  private final int vendorId;
  private final int productId;

  private UsbDeviceIdentifier(final int vendorId, final int productId) {
    this.vendorId = vendorId;
    this.productId = productId;
  }

  public UsbDeviceIdentifier(final UsbDevice usbDevice) {
    // usbDevice must be non-null, because both ids are read from it directly.
    this(usbDevice.getVendorId(), usbDevice.getProductId());
  }

  @Override
  public int hashCode() {
    // Example with vendor 0xACD (2765) and product 0x2010 (8208): 31 * (8208 + 31) + 2765 =
    // 258174.
    return 31 * (productId + 31) + vendorId;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    // Comparing exact classes keeps equals symmetric if a subclass is ever compared with this
    // class.
    if (getClass() != obj.getClass()) {
      return false;
    }

    final UsbDeviceIdentifier other = (UsbDeviceIdentifier) obj;
    if (productId != other.productId) {
      return false;
    }

    if (vendorId != other.vendorId) {
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[productId=" + productId + ", vendorId=" + vendorId + "]";
  }
}
