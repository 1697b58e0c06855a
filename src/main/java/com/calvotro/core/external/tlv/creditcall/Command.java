/*
 * Base for framed device commands. getBytes wraps a subclass's type byte and data between STX and
 * ETX, then appends an XOR check byte that calcLRC computes over the type byte and data.
 */
package com.calvotro.core.external.tlv.creditcall;

public abstract class Command {

    public static final byte STX = 2;
    public static final byte ETX = 3;
    public static final byte ACK = 6;
    public static final byte NAK = 21;
    public static final byte DLE = 0x10;

    protected byte[] data;

    public static byte calcLRC(byte[] bytes, int startIndex, int len) {
        byte LRC = 0x00;
        // XORs len bytes starting at startIndex and skips any DLE that directly precedes ETX; for
        // example, type 'S' (0x53) with data {0x41} gives 0x12.
        for (int ii = startIndex; ii < startIndex + len; ++ii) {
            // make sure we aren't escaping
            if (bytes[ii] != DLE || ii >= bytes.length - 1 || bytes[ii + 1] != ETX) {
                LRC = (byte) (LRC ^ bytes[ii]);
            }
        }
        return LRC;
    }

    public abstract byte getTypeByte();

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getBytes() {
        byte[] cmdData = getData();
        byte[] data = new byte[cmdData.length+4];
        data[0] = STX;
        data[1] = getTypeByte();
        System.arraycopy(cmdData, 0, data, 2, cmdData.length);
        data[cmdData.length+2] = ETX;
        data[cmdData.length+3] = calcLRC(data, 1, cmdData.length+1);
        return data;
    }

}
