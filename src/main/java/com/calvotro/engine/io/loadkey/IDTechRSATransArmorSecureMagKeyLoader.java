/*
 * Implements KeyLoader for a single device type. Each method runs one command and treats the reply
 * as accepted only when its first byte equals ACK. loadKey reports only that check. getKeyId also
 * reads a length byte and that many ASCII bytes after it.
 */
package com.calvotro.engine.io.loadkey;

import android.hardware.usb.UsbDeviceConnection;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.Hex;
import com.calvotro.common2.LogConfig;
import com.calvotro.sdk.Merchant;

public class IDTechRSATransArmorSecureMagKeyLoader implements KeyLoader {
    @Override
    public boolean loadKey(UsbDeviceConnection connection, Merchant merchant) {
        IDTechLoadKeyCommand command = new IDTechLoadKeyCommand(connection, merchant);
        Hex response = command.execute();

        boolean result = false;
        byte[] responseBytes = response.asBytes();
        // An empty reply, such as one where the device sent nothing, gives false.
        if (responseBytes.length != 0) {
            byte ack = responseBytes[0];
            if (ack == IDTechCommand.ACK.asBytes()[0]) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String getKeyId(UsbDeviceConnection connection) {
        IDTechGetKeyIdCommand command = new IDTechGetKeyIdCommand(connection);
        Hex response = command.execute();

        String result = null;
        byte[] responseBytes = response.asBytes();
        if (responseBytes.length != 0) {
            byte ack = responseBytes[0];
            if (ack == IDTechCommand.ACK.asBytes()[0]) {
                byte[] keyIdBytes;
                try {
                    // The reply layout is the ACK byte, three more bytes, a length byte, then the
                    // ID. For example, ACK, three bytes, 03, then 'A' 'B' 'C' gives "ABC".
                    int idLength = responseBytes[4];
                    keyIdBytes = new byte[idLength];
                    System.arraycopy(responseBytes, 5, keyIdBytes, 0, idLength);
                } catch (ArrayIndexOutOfBoundsException e) {
                    if (LogConfig.DEBUG) {
                        ALog.w(this, e, "failed parsing key ID response");
                    }
                    return result;
                }
                Hex keyIdHex = new Hex(keyIdBytes);
                result = keyIdHex.asAscii();
            }
        }
        return result;
    }
}
