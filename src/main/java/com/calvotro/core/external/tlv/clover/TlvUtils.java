/*
 * Reads and writes a flat TLV layout in which each value follows a two-byte tag and a two-byte
 * length. parse walks a byte array into TLV records. tlvToStream writes one record in the same
 * layout, using formatLength to pad its length field to two bytes. getTag picks a record out of a
 * parsed list by its tag.
 */
package com.calvotro.core.external.tlv.clover;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TlvUtils {

    public static final int TAG_VALUE_COMBINED_LENGTH = 4;
    public static final int TAG_LENGTH = 2;
    public static final int VALUE_LENGTH = 2;

    public static List<TLV> parse(byte[] data) throws TlvException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        List<TLV> all = new ArrayList<TLV>();
        // The loop runs only while more than four bytes remain, so a trailing block of four bytes
        // or fewer is left unread, and an empty array gives an empty list.
        while (in.available() > TAG_VALUE_COMBINED_LENGTH) {
            byte[] tag = new byte[]{(byte) in.read(), (byte) in.read()};
            byte[] lengthData = new byte[]{(byte) in.read(), (byte) in.read()};
            int length = ByteUtils.byteArrayToInt(lengthData, ByteUtils.Endian.LITTLE);
            // If a declared length is longer than what is left, the whole parse fails instead of
            // returning a partial list.
            if (in.available() < length) {
                throw new TlvException("Unexpected end of input stream");
            }
            byte[] valueData = new byte[length];
            in.read(valueData, 0, length);
            all.add(new TLV(tag, lengthData, valueData));
        }
        return all;
    }

    public static byte[] formatLength(byte[] data) {
        // Accepts one or two bytes: a single byte gets a zero byte after it, so {0x05} becomes
        // {0x05, 0x00}, and anything longer throws.
        if (data.length > 2) {
            throw new IllegalArgumentException("Data is to big for tlv format.");
        }
        if (data.length == 1) {
            return new byte[]{data[0], 0x0};
        }
        return data;
    }

    public static void tlvToStream(byte[] data, ByteArrayOutputStream os, byte[] tag) throws IOException {
        os.write(tag);
        // The data length is encoded by ByteUtils with the LITTLE setting, so formatLength throws
        // if that encoding needs more than two bytes.
        os.write(formatLength(ByteUtils.intToByteArray(data.length, ByteUtils.Endian.LITTLE)));
        os.write(data);
    }

    public static TLV getTag(List<TLV> tlvList, byte[] tag) throws TlvException {
        for (TLV tlv : tlvList) {
            if (tlv.tagMatches(tag)) {
                return tlv;
            }
        }
        // Only the first match is returned; if nothing matches it throws, and the message prints
        // the tag's two bytes as signed decimals.
        throw new TlvException("Tag not found. Tag: " + tag[0] + " " + tag[1]);
    }
}
