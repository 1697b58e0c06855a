/*
 * Describes a hardware device by name, resource number and canonical name; both setters write the
 * same deviceID and deviceAddress fields, so the last call wins, whether Bluetooth or IP.
 */
package com.calvotro.common.base;

public class HardwareDevice {

  public String name;
  public int resource;
  public String canonicalName;
  public String deviceID;
  public String deviceAddress;

  public HardwareDevice(String name, int resource, String canonicalName) {
    this.name = name;
    this.resource = resource;
    this.canonicalName = canonicalName;

    this.deviceID = null;
  }

  public void setBluetoothDetails(String deviceIDString, String mac) {
    this.deviceID = deviceIDString;
    this.deviceAddress = mac;
  }

  public void setIpAddress(String IpPortString, String mac) {
    this.deviceID = IpPortString;
    this.deviceAddress = mac;
  }
}
