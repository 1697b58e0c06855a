package com.calvotro.core;

/**
 * A USB device an app declares it serves.
 */
public class AndroidAppUsbDevice {
  public Integer vendorId;
  public Integer productId;
  public Boolean openAppMarketIfNotInstalled;
}
