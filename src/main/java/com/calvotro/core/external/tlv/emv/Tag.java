package com.calvotro.core.external.tlv.emv;

import com.calvotro.core.external.tlv.clover.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An EMV data element identified either by a Type or by raw tag bytes. The contactless flag sets
 * the tag width in getTag and toModifiedTLV. Constructors without data leave it null, so getData,
 * toBERTlv and toModifiedTLV throw until setData is called, while dataEquals returns false.
 */
public class Tag implements Serializable {

  public final Type type;
  public final boolean isContactless;
  private byte[] data;
  private byte[] tagId;

  public Tag(Type emvType, boolean isContactless) {
    type = emvType;
    this.isContactless = isContactless;
  }

  public Tag(byte[] tagId, byte[] data, boolean isContactless) {
    // Type stays null, so getTag pads this tagId and isCustom is false. Both arrays are copied,
    // and null for either throws.
    this(null, isContactless, data);
    this.tagId = Arrays.copyOf(tagId, tagId.length);
  }

  public Tag(Type emvType) {
    this(emvType, false);
  }

  public Tag(Type emvType, byte[] defaultData) {
    this(emvType, false, defaultData);
  }

  public Tag(Type emvType, boolean isContactless, byte[] defaultData) {
    this(emvType, isContactless);
    setData(defaultData);
  }

  /**
   * Get the bytes representing the tag.
   *
   * If created with a Type, this is the value of that type.
   * If created with a tagId, the tagId is left-padded with 0x00 to 4 bytes when contactless
   * and to 2 bytes otherwise; null is returned if the tagId is longer than that.
   *
   * @return the tag bytes, or null if there is neither a type nor a tagId
   */
  public byte[] getTag() {
    if (type != null) {
      return type.getValue();
    } else if (tagId != null) {
      // make a copy of the tag ID, padded to four or two bytes
      byte[] tagBytes = new byte[isContactless ? 4 : 2];
      // Example: tagId 9F 02 gives 00 00 9F 02 when contactless and 9F 02 otherwise. A three-byte
      // tagId gives null when not contactless.
      if (tagBytes.length < tagId.length) {
        return null;
      }
      System.arraycopy(tagId, 0, tagBytes,
          tagBytes.length - tagId.length, tagId.length);
      return tagBytes;
    }
    return null;
  }

  /**
   * @return a clone of the raw data of this token
   */
  public byte[] getData() {
    return Arrays.copyOf(data, data.length);
  }

  /**
   * @return a hex encoded representation of the raw data of this token
   */
  public String getDataHex() {
    return Type.bytesToHexString(data);
  }

  public void setData(byte[] newValue) {
    data = Arrays.copyOf(newValue, newValue.length);
  }

  public boolean dataEquals(byte[] data) {
    if (data == null || this.data == null) {
      return false;
    }
    return Arrays.equals(this.data, data);
  }

  public boolean isCustom() {
    return type != null && type.category == Type.Category.CUSTOM;
  }

  public boolean isContactless() {
    return isContactless;
  }

  public String toTLV() {
    return ByteUtils.byteArrayToHexString(toBERTlv());
  }

  /**
   * Convert the tag to a hybrid TLV format.
   * Header:
   * tag: 4 bytes when isContactless() is true, otherwise 2 bytes, left-padded
   * length: 2 bytes, big-endian
   * After the header:
   * value: variable length bytes
   *
   * @return byte[] raw data.
   */
  public byte[] toModifiedTLV() {
    byte[] fullTag = getTag();
    byte[] data = getData();
    int offset = isContactless ? 4 : 2;
    int lengthBytes = 2;
    byte[] tlv = new byte[offset + lengthBytes + data.length];
    // A shorter tag is right-aligned in the header. A null tag, or one wider than offset bytes,
    // throws.
    System.arraycopy(fullTag, 0, tlv, offset - fullTag.length, fullTag.length);
    // Only the low 16 bits of the length are written, so the field holds 0 to 65535. Example: 300
    // bytes gives 01 2C.
    tlv[offset] = (byte) ((data.length >> 8) & 0xFF);
    tlv[offset + 1] = (byte) (data.length & 0xFF);
    System.arraycopy(data, 0, tlv, offset + lengthBytes, data.length);
    return tlv;
  }

  /**
   * Gets the BER TLV representation of this tag
   *
   * @return the tag, BER length and data bytes
   */
  public byte[] toBERTlv() {
    // Uses getTag as is, so a tag built from a tagId keeps its zero padding in the output.
    byte[] tag = getTag();
    byte[] length = getBERTlvLengthBytes();

    byte[] tlv = new byte[tag.length + length.length + data.length];
    int offset = 0;

    System.arraycopy(tag, 0, tlv, offset, tag.length);
    offset += tag.length;

    System.arraycopy(length, 0, tlv, offset, length.length);
    offset += length.length;

    System.arraycopy(data, 0, tlv, offset, data.length);


    return tlv;
  }

  /**
   * Examples: 100 bytes gives 64, 200 gives 81 C8 and 300 gives 82 01 2C. The first byte is 0x80
   * plus the count of big-endian bytes that follow.
   */
  private byte[] getBERTlvLengthBytes() {
    // BER-TLV Length encoding...
    if (data.length < 0x80) {
      // Length fits in 7 bits, so return the length itself
      return new byte[]{(byte) data.length};
    } else {
      // Determine how many additional length bytes are needed
      int lengthOfLength = 0;
      int lengthValue = data.length;
      while (lengthValue > 0) {
        lengthValue = (lengthValue >> 8);
        lengthOfLength++;
      }

      // Allocate a byte array for the length
      byte[] lengthBytes = new byte[lengthOfLength + 1];
      lengthBytes[0] = (byte) (lengthOfLength + 0x80);

      // Fill the length bytes with the length value
      lengthValue = data.length;
      for (int i = 0; i < lengthOfLength; i++) {
        lengthBytes[lengthBytes.length - 1 - i] = (byte) (lengthValue & 0xFF);
        lengthValue = (lengthValue >> 8);
      }
      return lengthBytes;
    }
  }

  /**
   * Scans top-level objects only. A constructed value is skipped as a whole, so tags nested inside
   * it are not found. Returns the first match as a non-contactless Tag of tagToFind. Returns null
   * when the tag is absent or the buffer ends inside a tag, length or value.
   */
  public static Tag findTagInBuffer(byte[] tlvBuffer, Type tagToFind) {
    if (tagToFind == null) return null;
    byte[] tagIdToFind = tagToFind.getValue();

    for (int index = 0; index < tlvBuffer.length; ) {
      int tagId = (tlvBuffer[index] & 0x1F);
      byte[] currentTagId;

      int length = 0;
      // Low five bits 0x1F mark a multi-byte tag. Following bytes with 0x80 set continue it, and
      // the first byte without it ends it.
      if (tagId == 0x1F) {
        int i = 1;
        while (index + i < tlvBuffer.length && (tlvBuffer[index + i] & 0x80) == 0x80) i++;
        if (index + i >= tlvBuffer.length) {
          return null;
        }

        currentTagId = new byte[i + 1];
        System.arraycopy(tlvBuffer, index, currentTagId, 0, i + 1);

        index += i + 1;
      } else {
        currentTagId = new byte[1];
        currentTagId[0] = tlvBuffer[index];

        index++;
      }
      if (index >= tlvBuffer.length) {
        return null;
      }
      switch (tlvBuffer[index]) {
        case (byte) 0x81:
          // one length byte follows
          if (index + 1 >= tlvBuffer.length) {
            return null;
          }
          length = (tlvBuffer[index + 1] & 0xFF);
          index += 2;
          break;

        case (byte) 0x82:
          // two length bytes follow
          if (index + 2 >= tlvBuffer.length) {
            return null;
          }
          length = (tlvBuffer[index + 1] & 0xFF) << 8;
          length |= (tlvBuffer[index + 2] & 0xFF);
          index += 3;
          break;

        // Any other byte is read as a short-form length from its low seven bits.
        default:
          length = tlvBuffer[index] & 0x7F;
          index++;
          break;
      }

      if (length > tlvBuffer.length - index) {
        return null;
      }

      if (Arrays.equals(tagIdToFind, currentTagId)) {
        byte[] data = new byte[length];
        System.arraycopy(tlvBuffer, index, data, 0, length);
        return new Tag(tagToFind, data);
      }
      index += length;
    }

    return null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (type != null) {
      sb.append(type.toString());
    } else {
      sb.append(Type.bytesToHexString(getTag()));
    }
    sb.append(": ");
    if (type != null && type.isDataText()) {
      sb.append("TEXT(");
      // Decodes with the platform default charset.
      sb.append(new String(getData()));
      sb.append(')');
    } else {
      sb.append(getDataHex());
    }
    return sb.toString();
  }

}
