/*
 * A 'T' command that carries one tag and its payload. setData keeps the received bytes with their
 * escapes and splits them into a two-byte tag and a payload. getData strips the DLE escapes, and
 * toEmvTag maps the unescaped bytes to a known EMV Tag. getBytes builds the outgoing frame from
 * the tag and payload fields, putting a DLE before any ETX or DLE byte.
 */
package com.calvotro.core.external.tlv.creditcall;

import com.calvotro.core.external.tlv.emv.Tag;
import com.calvotro.core.external.tlv.emv.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class TagCommand extends Command {

    private byte[] tag;
    private byte[] payload;

    public TagCommand() {
        this(null, null);
    }

    public TagCommand(byte[] tag, byte[] payload) {
        this.tag = tag;
        this.payload = payload;
    }

    @Override
    public void setData(byte[] data) {
        super.setData(data);

        tag = Arrays.copyOfRange(data, 0, 2);
        // Two-byte input gives an empty payload; shorter input is zero-padded by copyOfRange to
        // fill the tag.
        payload = (data.length > 2) ? Arrays.copyOfRange(data, 2, data.length) : new byte[0];
    }

    public Tag toEmvTag() {
        byte[] data = getData();

        if (data == null || data.length < 0) {
            return null;
        }

        // Handle case where prefix byte is included that has no real value.  High-order byte is
        // removed.
        byte[] tag = (data[0] == 0) ? new byte[] {data[1]} : Arrays.copyOfRange(data, 0, 2);
        // A tag that arrives as {0x00, 0x5A} is looked up as {0x5A}; in both cases the value
        // starts at index 2.
        Type type = Type.findByTag(tag);

        // For unhandled types, we do nothing
        if (type == null) {
            return null;
        }

        Tag emvTag = new Tag(type);
        emvTag.setData(Arrays.copyOfRange(data, 2, data.length));
        return emvTag;
    }

    @Override
    public byte[] getData() {
        if(data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(int i = 0; i < data.length; i++) {
            // A DLE is dropped only when the next byte is ETX or DLE, so {0x10, 0x03} becomes
            // {0x03}, while a DLE before any other byte is kept.
            if (data[i] == DLE && i + 1 < data.length && (data[i+1] == ETX || data[i+1] == DLE)) {
                continue;
            }
            out.write(data[i]);
        }
        return out.toByteArray();
    }

    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The check byte starts from the type byte and takes in every unescaped tag and payload
        // byte; STX, the escape bytes and ETX are left out.
        byte lrc = getTypeByte();
        try {
            byte[] tagBytes;
            out.write(new byte[] {STX, getTypeByte()});

            // One-byte tags go out with a leading zero byte. Tags longer than two bytes get 0xFF,
            // then 0xF0 ORed with their length, so a three-byte tag is preceded by FF F3. An empty
            // tag makes the method return null.
            if (tag.length == 1) {
                tagBytes = new byte[] {0x00, tag[0]};
            } else if (tag.length == 2) {
                tagBytes = new byte[] {tag[0], tag[1]};
            } else if (tag.length > 2) {
                tagBytes = new byte[tag.length + 2];
                tagBytes[0] = (byte) 0xFF;
                tagBytes[1] = (byte) (0xF0 | (byte) tag.length);
                System.arraycopy(tag, 0, tagBytes, 2, tag.length);
            } else {
                return null;
            }

            for (int i = 0; i < tagBytes.length; i++) {
                lrc ^= tagBytes[i];
                if (tagBytes[i] == ETX || tagBytes[i] == DLE) {
                    out.write(new byte[]{DLE, tagBytes[i]});
                } else {
                    out.write(new byte[]{tagBytes[i]});
                }
            }

            for (int i = 0; i < payload.length; i++) {
                lrc ^= payload[i];
                if (payload[i] == ETX || payload[i] == DLE) {
                    out.write(new byte[]{DLE, payload[i]});
                } else {
                    out.write(new byte[]{payload[i]});
                }
            }
            // The check byte itself is written without escaping.
            out.write(new byte[]{ETX, lrc});
        } catch (IOException e) {
        }

        return out.toByteArray();
    }

    @Override
    public byte getTypeByte() {
        return 'T';
    }

    public static TagCommand fromEmvTag(Tag tag) {
        return new TagCommand(tag.getTag(), tag.getData());
    }

}
