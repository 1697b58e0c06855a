/*
 * An ordered list of GenericTag entries with lookup, removal and conversion to and from two byte
 * layouts: modified TLV, with a fixed-width tag and two-byte length, and BER-TLV. Lookups and
 * getTags hand out copies made by copyOf, while addTag stores the given object as it is. Both
 * parsers walk the input with an index and stop quietly at the first entry that does not fit,
 * returning what they have read. The static helpers give the BER tag and length sizes used by
 * fromBerTlv and GenericTag.
 */
package com.calvotro.core.external.tlv.emv;

import com.calvotro.core.external.tlv.clover.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class GenericTagCollection {

    /**
     * Insertion order is kept and duplicate tag ids are allowed; the id-based lookups act on the
     * first match in that order.
     */
    private List<GenericTag> tags = new ArrayList<>();

    public void addTag(GenericTag tag) {
        tags.add(tag);
    }

    public void addAll(List<GenericTag> tags) {
        for (GenericTag tag : tags) {
            addTag(copyOf(tag));
        }
    }

    public List<GenericTag> getTags(byte[] tag) {
        List<GenericTag> tagList = new ArrayList<>();
        for (GenericTag tag2 : tags) {
            if (Arrays.equals(tag2.getTag(), tag)) {
                tagList.add(copyOf(tag2));
            }
        }
        return tagList;
    }

    public GenericTag getFirstTag(byte[] tagId) {
        for (GenericTag tag : tags) {
            if (Arrays.equals(tag.getTag(), tagId)) {
                return copyOf(tag);
            }
        }
        return null;
    }

    public List<GenericTag> getTags() {
        List<GenericTag> tagList = new ArrayList<>(tags.size());
        for (GenericTag tag2 : tags) {
            tagList.add(copyOf(tag2));
        }
        return tagList;
    }

    public boolean removeFirstTag(byte[] tag) {
        if (tag != null) {
            Iterator<GenericTag> iterator = tags.iterator();
            while (iterator.hasNext()) {
                if (Arrays.equals(iterator.next().getTag(), tag)) {
                    iterator.remove();
                    return true;
                }
            }
        }
        return false;
    }

    public int getFirstTagPostion(byte[] tag) {

        List<GenericTag> tagList = getTags();

        // Sorts a copied list by numeric tag value, so the result is a rank among all tags, not a
        // position in insertion order: with tags 9F02, 5A and 82, 5A ranks 0, 82 ranks 1 and 9F02
        // ranks 2. Returns -1 when the tag is absent.
        Collections.sort(tagList, new Comparator<GenericTag>() {

            @Override
            public int compare(GenericTag lhs, GenericTag rhs) {
                long lhsVal = lhs.getTagAsLong();
                long rhsVal = rhs.getTagAsLong();

                return lhsVal == rhsVal ? 0
                        : lhsVal - rhsVal < 0 ? -1 : 1;
            }
        });

        for (int x = 0; x < tagList.size(); ++x) {
            if (Arrays.equals(tag, tagList.get(x).getTag())) {
                return x;
            }
        }

        return -1;
    }

    public int removeAllTags(byte[] tag) {
        int removedCounter = 0;
        if (tag != null) {
            // Each pass rescans from the front and removes one match, so the count equals the
            // number of entries with that id; a null id removes nothing and returns 0.
            while (removeFirstTag(tag)) {
                removedCounter++;
            }
        }
        return removedCounter;
    }

    public boolean removeTag(GenericTag tag) {
        // Removes the first entry that is equal by content under GenericTag.equals, not only the
        // same object.
        return tags.remove(tag);
    }

    public GenericTag copyOf(GenericTag tag) {
        return new GenericTag(Arrays.copyOf(tag.getTag(), tag.getTag().length), Arrays.copyOf(tag.getData(), tag.getData().length));
    }

    public byte[] toModifiedTLV() {
        return toModifiedTLV(2);
    }

    public byte[] toModifiedTLV(int tagIdLength) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            List<GenericTag> genericTags = getTags();
            Iterator<GenericTag> iterator = genericTags.iterator();
            while (iterator.hasNext()) {
                GenericTag tag = iterator.next();
                // Entries are written in insertion order, all with the same tag width.
                bos.write(tag.toModifiedTLV(tagIdLength));
            }
            return bos.toByteArray();
        } catch (IOException e) {
        }
        return null;
    }

    public byte[] toBerTlv() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            List<GenericTag> genericTags = getTags();
            Iterator<GenericTag> iterator = genericTags.iterator();
            while (iterator.hasNext()) {
                GenericTag tag = iterator.next();
                // Entries whose tags fail isBerCompliantTag add zero bytes and drop out of the
                // output.
                bos.write(tag.toBerTlv());
            }
            return bos.toByteArray();
        } catch (IOException e) {
        }
        return null;

    }

    public String toString() {
        StringBuilder retval = new StringBuilder();
        retval.append("GenericTagCollection: ").append("\n");

        List<GenericTag> genericTags = getTags();
        Iterator<GenericTag> iterator = genericTags.iterator();
        while (iterator.hasNext()) {
            GenericTag tag = iterator.next();
            retval.append("  ").append(tag.toString()).append("\n");
        }
        return retval.toString();
    }

    public static GenericTagCollection fromModifiedTlv(byte[] arr, int tlvTagLen) {
        GenericTagCollection tags = new GenericTagCollection();

        int i = 0;
        while (i < arr.length)
        {
            // Each entry is tlvTagLen tag bytes, then two length bytes read through ByteUtils,
            // then that many value bytes; an entry that is cut short ends the loop and is dropped.
            // Tag ids keep their full width, so a one-byte tag written with width 2 comes back as
            // {0x00, tag}.
            if (i + tlvTagLen > arr.length) {
                break;
            }
            byte[] tagId = new byte[tlvTagLen];
            System.arraycopy(arr, i, tagId, 0, tagId.length);
            i += tlvTagLen;
            if (i + 2 > arr.length) {
                break;
            }
            byte[] dataLenHi = new byte[2];
            System.arraycopy(arr, i, dataLenHi, 0, 2);
            int len = ByteUtils.byteArrayToInt(dataLenHi, 0, 2);
            i += 2;
            if (i + len > arr.length) {
                break;
            }
            byte[] data = new byte[len];
            System.arraycopy(arr, i, data, 0, len);
            i += len;
            GenericTag tlv = new GenericTag(tagId, data);
            tags.addTag(tlv);
        }
        return tags;
    }

    public static GenericTagCollection fromBerTlv(byte[] arr) {
        GenericTagCollection tags = new GenericTagCollection();
        int i = 0;
        while (i < arr.length)
        {
            // A negative size from any helper, or a value that runs past the end, stops parsing
            // and keeps the entries read so far.
            int tagIdLen = getTlvTagLen(arr, i);
            if (tagIdLen < 0) {
                break;
            }
            int lenStart = i + tagIdLen;
            int dataLenLen = getTlvLenLen(arr, lenStart);
            if (dataLenLen < 0) {
                break;
            }
            int dataLen = getTlvValueLen(arr, lenStart);
            if (dataLen < 0) {
                break;
            }
            int dataStart = lenStart + dataLenLen;
            if (dataLen > arr.length - dataStart) {
                break;
            }
            // Tags longer than three bytes are skipped
            if (tagIdLen <= 3)
            {

                byte[] tagId = new byte[tagIdLen];
                System.arraycopy(arr, i, tagId, 0, tagId.length);
                byte[] data = new byte[dataLen];
                System.arraycopy(arr, dataStart, data, 0, data.length);

                GenericTag tlv = new GenericTag(tagId, data);
                tags.addTag(tlv);
            }
            // The index also moves past skipped long tags, so parsing continues with the next
            // entry.
            i = dataStart + dataLen;
        }
        return tags;
    }

    public static int getTlvTagLen(byte[] tlv, int start) {
        if ((tlv == null) || (tlv.length < start + 1)) {
            return -1;
        }
        // When the low five bits are all set, the tag continues, and each following byte belongs
        // to it while its high bit is set. So DF 81 01 is three bytes and 5A is one. Running off
        // the end returns -1.
        if ((tlv[start] & 0x1F) == 31)
        {

            int len = 0;
            do
            {
                len++;
                if (tlv.length < start + len + 1) {
                    return -1;
                }
            } while ((tlv[(start + len)] & 0x80) == 128);
            return len + 1;
        }
        return 1;
    }

    public static int getTlvLenLen(byte[] tlv, int start) {
        if ((tlv == null) || (tlv.length < start + 1)) {
            return -1;
        }
        if ((tlv[start] & 0x80) == 128) {
            // When the high bit is set (long form), the result counts this byte plus the bytes it
            // announces, so 0x82 gives 3; the short form is just one byte.
            return tlv[start] + 1 & 0x7F;
        }

        return 1;
    }

    public static int getTlvValueLen(byte[] tlv, int start) {
        if (tlv == null) {
            return -1;
        }
        int valueLenLen = 1;
        if (tlv.length < start + valueLenLen) {
            return -1;
        }

        int retval = 0;
        // The long form reads the announced bytes as a big-endian number, so 82 01 2C gives 300,
        // and -1 comes back if those bytes run past the end; the short form returns the byte
        // itself, from 0 to 127.
        if ((tlv[start] & 0x80) == 128)
        {
            int len = tlv[start] & 0x7F;
            for (int i = 0; i < len; i++)
            {
                if (tlv.length < start + 1 + len) {
                    return -1;
                }
                retval = retval * 256 + (tlv[(start + 1 + i)] & 0xFF);
            }
        }
        else
        {
            retval = tlv[start];
        }

        return retval;
    }
}
