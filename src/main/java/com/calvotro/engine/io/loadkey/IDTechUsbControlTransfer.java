/*
 * Exchanges data with the device through HID-style class control transfers on interface 0. write
 * splits a command into chunks and sends each as a Set Report, returning the total bytes accepted.
 * read polls Get Report for 8 bytes at a time and keeps appending until a poll returns nothing
 * after data has arrived, or until MAX_READ_LOOPS polls. Each poll may wait up to 20 seconds.
 */
package com.calvotro.engine.io.loadkey;

import android.hardware.usb.UsbDeviceConnection;

import com.calvotro.common.util.Hex;

class IDTechUsbControlTransfer {

    /**
     * Caps the number of polls in read, including polls made before any data arrives.
     */
    public static final int MAX_READ_LOOPS = 1000;

    /**
     * Per instance and overwritten by each poll; only the first ret bytes of each poll are kept.
     */
    private final byte[] buffer = new byte[2048];

    private final UsbDeviceConnection connection;
    private final int chunkLength;

    IDTechUsbControlTransfer(UsbDeviceConnection connection, int chunkLength) {
        this.connection = connection;
        this.chunkLength = chunkLength;
    }

    int write(Hex command) {
        // The chunk size comes from the constructor; both commands here use 8.
        Hex[] chunks = command.chunk(chunkLength);
        int result = 0;
        for (int i = 0; i < chunks.length; i++) {
            byte[] chunk = chunks[i].asBytes();
            int ret = connection.controlTransfer(
                    0x21,       //request Type - Set output
                    0x09,       //request - Set Report
                    0x300,      //value - report ID
                    0,          //index - interface
                    chunk,      //buffer
                    chunk.length,   //buff length
                    20000);     //timeout
            // Failed chunks add nothing, so a total below the command length means some chunks
            // were not sent; the remaining chunks are still sent.
            if (ret > 0) {
                result += ret;
            }
        }
        return result;
    }

    Hex read() {
        Hex result = new Hex();
        boolean hadValue = false, valueDone = false;
        for (int i = 0; i < MAX_READ_LOOPS; i++) {
            // Stops only after data has been seen and a later poll returned nothing; empty polls
            // before the first data keep the loop going.
            if (hadValue && valueDone) {
                break;
            }
            int ret = connection.controlTransfer(
                    0xA1,       //request Type
                    0x01,       //request
                    0x300,      //value - report ID
                    0,          //index - interface
                    buffer,     //buffer
                    8,          //buff length
                    20000);     //timeout
            // For example, polls returning 8, 8 and 3 bytes and then 0 give a 19-byte result, and
            // the loop exits on the next pass.
            if (ret > 0) {
                hadValue = true;
                result = result.cat(new Hex(buffer, ret));
            } else if (hadValue) {
                valueDone = true;
            }
        }
        return result;
    }
}
