/*
 * Chooses a KeyLoader from a USB device identifier. Only the identifier matched here gets a
 * loader, and a new one is made on each call. Any other device gets null, so callers must check
 * for it.
 */
package com.calvotro.engine.io.loadkey;

import android.content.Context;

import com.calvotro.engine.io.UsbDeviceIdentifier;

public class KeyLoaderFactory {
    private final Context context;

    KeyLoaderFactory(Context context) {
        this.context = context;
    }

    KeyLoader getKeyLoader(UsbDeviceIdentifier id) {
        if (id.equals(UsbDeviceIdentifier.IDTECH_RSA_TRANSARMOR_SECUREMAG)) {
            return new IDTechRSATransArmorSecureMagKeyLoader();
        } else {
            return null;
        }
    }
}
