package com.calvotro.common.base;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the card reader's binary records, whose multi-byte numbers are little-endian (low byte
 * first), unlike java.io.DataInputStream.
 */
public class LittleEndianDataInputStream extends FilterInputStream {

    public LittleEndianDataInputStream(InputStream in) {
        super(in);
    }

    public byte readByte() throws IOException {
        return (byte) readUnsignedByte();
    }

    /** Two bytes, low byte first, as 0..65535. */
    public int readUnsignedShort() throws IOException {
        int low = readUnsignedByte();
        int high = readUnsignedByte();
        return (high << 8) | low;
    }

    private int readUnsignedByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
