package com.calvotro.core.external.tlv.clover;

import java.util.Arrays;

/**
 * One tag-length-value entry as read, with its length field kept as it came.
 */
public class TLV {
  public final byte[] tag;
  public final byte[] lengthData;
  public final byte[] valueData;

  public TLV(byte[] tag, byte[] lengthData, byte[] valueData) {
    this.tag = tag;
    this.lengthData = lengthData;
    this.valueData = valueData;
  }

  public boolean tagMatches(byte[] other) {
    return Arrays.equals(tag, other);
  }
}
