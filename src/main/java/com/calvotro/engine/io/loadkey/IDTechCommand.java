/*
 * Base for commands sent over a USB connection. It holds the connection and the single-byte
 * framing and reply codes that subclasses use to build frames and check responses; execute sends a
 * command and returns the raw reply.
 */
package com.calvotro.engine.io.loadkey;

import android.hardware.usb.UsbDeviceConnection;

import com.calvotro.common.util.Hex;

abstract class IDTechCommand {
    protected final static Hex ACK = new Hex("06");
    protected final static Hex NACK = new Hex("15");
    protected final static Hex STX = new Hex("02");
    protected final static Hex ETX = new Hex("03");

    protected final UsbDeviceConnection connection;

    IDTechCommand(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    abstract Hex execute();

    /**
     * Null-safe: a null reply is shown as "null (0 bytes)".
     */
    String toString(Hex hex) {
        return String.format("%s (%d bytes)", hex == null ? null : hex.toString(), hex == null ? 0 : hex.length());
    }
}
