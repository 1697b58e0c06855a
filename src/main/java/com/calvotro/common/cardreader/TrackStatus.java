/*
 * Decodes a reader status bitmask. Bits 0x01, 0x02 and 0x04 flag tracks 1 to 3 as decoded, and
 * 0x08, 0x10 and 0x20 flag a signal on each. A track counts as valid only when both of its bits
 * are set.
 */
package com.calvotro.common.cardreader;

import java.util.Locale;

public class TrackStatus {
  private final boolean track1Decoded;
  private final boolean track2Decoded;
  private final boolean track3Decoded;
  private final boolean sample1Signal;
  private final boolean sample2Signal;
  private final boolean sample3Signal;

  /**
   * For 0x1B, tracks 1 and 2 are valid and track 3 is not. Bits above 0x20 are ignored.
   */
  public TrackStatus(int trackStatus) {
    track1Decoded = (trackStatus & 0x01) != 0;
    track2Decoded = (trackStatus & 0x02) != 0;
    track3Decoded = (trackStatus & 0x04) != 0;
    sample1Signal = (trackStatus & 0x08) != 0;
    sample2Signal = (trackStatus & 0x10) != 0;
    sample3Signal = (trackStatus & 0x20) != 0;
  }

  public boolean isTrack1Valid() {
    return sample1Signal && track1Decoded;
  }

  public boolean isTrack2Valid() {
    return sample2Signal && track2Decoded;
  }

  public boolean isTrack3Valid() {
    return sample3Signal && track3Decoded;
  }

  @Override
  public String toString() {
    return String.format(Locale.US,
        "%s{track1Decoded=%b, track2Decoded=%b, track3Decoded=%b, sample1Signal=%b, sample2Signal=%b, sample3Signal=%b}",
        this.getClass().getSimpleName(),
        track1Decoded, track2Decoded, track3Decoded, sample1Signal, sample2Signal, sample3Signal);
  }
}
