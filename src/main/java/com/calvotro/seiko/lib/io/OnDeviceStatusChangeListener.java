/*
 * Receives each DeviceStatus that PortManager or UsbPairing posts while it is set as their
 * listener.
 */
package com.calvotro.seiko.lib.io;

public interface OnDeviceStatusChangeListener {
    void onDeviceStatusChange(DeviceStatus deviceStatus);
}
