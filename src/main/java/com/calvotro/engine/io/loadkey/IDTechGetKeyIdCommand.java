/*
 * Builds a short frame of STX, two command bytes and ETX, then appends an LRC computed over all of
 * those bytes. It writes the frame in 8-byte chunks through IDTechUsbControlTransfer and returns
 * the raw reply unparsed; IDTechRSATransArmorSecureMagKeyLoader reads the key ID out of it.
 */
package com.calvotro.engine.io.loadkey;

import android.hardware.usb.UsbDeviceConnection;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.cardreader.LrcCalculator;
import com.calvotro.common.util.Hex;

class IDTechGetKeyIdCommand extends IDTechCommand {
    IDTechGetKeyIdCommand(UsbDeviceConnection connection) {
        super(connection);
    }

    @Override
    Hex execute() {
        Hex command = new Hex(STX).cat("52").cat("51");
        command = command.cat(ETX);
        LrcCalculator lrcCalculator = new LrcCalculator();
        // The LRC covers STX through ETX and is appended after ETX.
        lrcCalculator.add(command.asBytes());
        byte lrc = lrcCalculator.lrc;
        command = command.cat(new Hex(lrc));

        // The chunk size of 8 controls how write splits the frame.
        IDTechUsbControlTransfer usbControlTransfer = new IDTechUsbControlTransfer(connection, 8);
        ALog.d(this, "writing get key id command:n%s", toString(command));
        usbControlTransfer.write(command);
        Hex result = usbControlTransfer.read();
        ALog.d(this, "read get key id response:n%s", toString(result));
        return result;
    }
}
