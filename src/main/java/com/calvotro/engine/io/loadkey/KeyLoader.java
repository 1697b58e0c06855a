package com.calvotro.engine.io.loadkey;

import android.hardware.usb.UsbDeviceConnection;

import com.calvotro.sdk.Merchant;

/**
 * One implementation per reader model, chosen by KeyLoaderFactory. The shown implementation does
 * blocking USB I/O on the calling thread.
 */
interface KeyLoader {
    /**
     * Send key to key loading peripheral.
     * @param connection session with USB device
     * @param merchant with key to be loaded
     * @return true if key load was successful
     */
    boolean loadKey(UsbDeviceConnection connection, Merchant merchant);

    /**
     * Read key ID from peripheral.
     * @param connection session with USB device
     * @return key ID as raw string, or null if query failed
     */
    String getKeyId(UsbDeviceConnection connection);
}
