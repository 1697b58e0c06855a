/*
 * Builds a key-load frame from the merchant gateway's key info and key prefix, writes it in 8-byte
 * chunks and returns the raw reply. The frame is STX, command and fixed bytes, the Base64-decoded
 * key and signature, the ASCII key id, a prefix length byte with the prefix padded to 32
 * characters, ETX and finally an LRC over everything before it. The caller decides success from
 * the first reply byte.
 */
package com.calvotro.engine.io.loadkey;

import android.hardware.usb.UsbDeviceConnection;
import android.util.Base64;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.cardreader.LrcCalculator;
import com.calvotro.common.util.Hex;
import com.calvotro.sdk.Merchant;

import java.util.Map;

public class IDTechLoadKeyCommand extends IDTechCommand {
    private final Merchant merchant;

    IDTechLoadKeyCommand(UsbDeviceConnection connection, Merchant merchant) {
        super(connection);
        this.merchant = merchant;
    }

    @Override
    Hex execute() {
        // The map must hold "key", "signature" and "id" entries; these are added in that order.
        Map<String, String> keyInfo = merchant.getMerchantGateway().keyInfo;
        Hex command = new Hex(STX).cat("46").cat("2E03");                           // command
        command = command.cat(new Hex("6031"));
        // NO_WRAP decoding, as used here for both the key and the signature.
        byte[] me = Base64.decode(keyInfo.get("key"), Base64.NO_WRAP);
        command = command.cat(me);                                                  // key
        byte[] sig = Base64.decode(keyInfo.get("signature"), Base64.NO_WRAP);
        command = command.cat(sig);                                                 // signature
        String keyCert = keyInfo.get("id");                                         // key id ascii
        command = command.cat(Hex.fromAsciiEncoding(keyCert));
        String prefix = merchant.getMerchantGateway().keyPrefix;                    // key prefix l=32
        // The length byte depends only on a trailing "^": for example "ABC^" gives 09 and "ABC"
        // gives 08, whatever the prefix's real length.
        Hex prefixLength = prefix.endsWith("^") ? new Hex("09") : new Hex("08");    // key prefix length
        // The prefix is padded at the end to 32 characters, so this field has a fixed size.
        command = command.cat(prefixLength.cat(Hex.fromAsciiEncoding(prefix, Hex.PaddingType.TRAILING, 32)));
        command = command.cat(ETX);

        LrcCalculator lrcCalculator = new LrcCalculator();                  // calculate lrc
        // The LRC covers all bytes from STX through ETX.
        lrcCalculator.add(command.asBytes());
        byte lrc = lrcCalculator.lrc;
        Hex lrcHex = new Hex(lrc);
        command = command.cat(lrcHex);

        IDTechUsbControlTransfer usbControlTransfer = new IDTechUsbControlTransfer(connection, 8);
        ALog.d(this, "writing load key id command:n%s", toString(command));
        usbControlTransfer.write(command);
        Hex result = usbControlTransfer.read();
        ALog.d(this, "read load key id response:n%s", toString(result));
        return result;
    }
}
