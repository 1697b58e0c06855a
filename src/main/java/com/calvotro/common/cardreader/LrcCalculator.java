/*
 * Accumulates a running XOR checksum in the public lrc field through chainable add calls, starting
 * from zero.
 */
package com.calvotro.common.cardreader;

/** Longitudinal redundancy check: XOR of all added bytes. */
public class LrcCalculator {
  public byte lrc = 0;

  public LrcCalculator add(byte b) {
    lrc ^= b;
    return this;
  }

  public LrcCalculator add(int b) {
    // Only the low eight bits are kept, so 0x141 contributes 0x41.
    return add((byte) b);
  }

  public LrcCalculator add(byte[] bytes) {
    return add(bytes, bytes.length);
  }

  public LrcCalculator add(byte[] bytes, int len) {
    for (int i = 0; i < len; i++) {
      add(bytes[i]);
    }
    return this;
  }
}
