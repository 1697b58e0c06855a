/*
 * Receives each DeviceStatus that a port manager or a USB pairing receiver posts.
 */
package com.calvotro.seiko.io;

public interface OnDeviceStatusChangeListener {
    void onDeviceStatusChange(DeviceStatus status);
}
