/*
 * Pairs a tag id with its value and never exposes its own arrays, copying them in the constructor
 * and in every getter. It serialises as modified TLV (a fixed-width tag and a two-byte length) or
 * as BER-TLV. The BER path relies on isBerCompliantTag, which uses GenericTagCollection's
 * tag-length rule, and on toBerLen for the length field. equals and hashCode compare content, not
 * identity.
 */
package com.calvotro.core.external.tlv.emv;

import java.util.Arrays;

public class GenericTag {

    private byte[] tagId;
    private byte[] data;

    public GenericTag(byte[] tagId, byte[] data)
    {
        this.data = Arrays.copyOf(data, data.length);
        this.tagId = Arrays.copyOf(tagId, tagId.length);
    }

    public byte[] getTagId() {
        return Arrays.copyOf(tagId, tagId.length);
    }

    public long getTagAsLong()
    {
        // Parses the tag id's hex text as base 16, so {0x9F, 0x02} becomes 0x9F02.
        String hex = Type.bytesToHexString(tagId);
        return Long.parseLong(hex, 16);
    }

    public byte[] getData() {
        return Arrays.copyOf(data, data.length);
    }

    public byte[] getTag() {
        return Arrays.copyOf(tagId, tagId.length);
    }

    public String getDataHex() {
        return Type.bytesToHexString(data);
    }

    public byte[] toModifiedTLV(int tagIdLength) {
        byte[] tag = getTag();
        byte[] data = getData();
        int i = tagIdLength + 2;
        byte[] anArray = new byte[data.length + i];
        // The tag is right-aligned in a field tagIdLength bytes wide, with zero padding ahead of
        // it, and the length follows as two big-endian bytes. For example, tag {0x5A}, width 2 and
        // three data bytes give 00 5A 00 03 followed by the data. A tag longer than tagIdLength
        // makes arraycopy throw.
        System.arraycopy(tag, 0, anArray, tagIdLength - tag.length, tag.length);
        anArray[tagIdLength] = ((byte) (data.length >> 8 & 255));
        anArray[(tagIdLength + 1)] = ((byte) (data.length & 255));
        System.arraycopy(data, 0, anArray, i, data.length);
        return anArray;
    }

    public byte[] toBerTlv() {
        if (!isBerCompliantTag()) {
            // A tag whose length breaks the BER tag rules contributes nothing instead of throwing.
            return new byte[0];
        }
        byte[] tag = getTag();
        int i = tag.length;
        byte[] data = getData();
        byte[] len = toBerLen(data.length);
        int j = i + len.length;
        byte[] anArray = new byte[data.length + j];
        System.arraycopy(tag, 0, anArray, 0, tag.length);
        System.arraycopy(len, 0, anArray, i, len.length);
        System.arraycopy(data, 0, anArray, j, data.length);
        return anArray;
    }

    public boolean isBerCompliantTag() {
        byte[] tlv = getTag();
        int tag_len = GenericTagCollection.getTlvTagLen(tlv, 0);
        // {0x9F, 0x02} passes because 0x9F has all five low bits set and 0x02 ends the tag; {0x9F}
        // on its own gives -1 and fails.
        return tag_len == tlv.length;
    }

    public static byte[] toBerLen(int value)
    {
        byte[] retval;
        // Values up to 127 use the short form. Larger values get 0x80 ORed with the count of
        // big-endian length bytes, so 200 gives 81 C8 and 300 gives 82 01 2C. Anything above
        // 16777215 throws.
        if (value <= 127) {
            retval = new byte[1];
            retval[0] = ((byte) value);
        }
        else
        {
            int num_bytes = 1;
            if (value > 255)
            {
                if (value <= 65535) {
                    num_bytes = 2;
                }
                else if (value <= 16777215)
                {
                    num_bytes = 3;
                }
                else {
                    throw new IllegalArgumentException("Length too long for BER encoding");
                }
            }
            retval = new byte[1 + num_bytes];
            retval[0] = ((byte)(0x80 | num_bytes));
            for (int i = 0; i < num_bytes; i++)
            {
                retval[(num_bytes - i)] = ((byte)(value >>> i * 8 & 0xFF));
            }
        }

        return retval;
    }

    public String toString()
    {
        return Type.bytesToHexString(getTag()) + ": " + getDataHex();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }
        GenericTag that = (GenericTag)o;

        return (Arrays.equals(data, that.data)) && (Arrays.equals(tagId, that.tagId));
    }

    @Override
    public int hashCode()
    {
        int result = Arrays.hashCode(data);
        result = 31 * result + Arrays.hashCode(tagId);
        return result;
    }

}
