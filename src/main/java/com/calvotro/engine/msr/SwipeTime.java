/*
 * Pairs a masked track 2 with its capture time, to tell whether a swipe is recent and whether two
 * swipes carry the same masked data. Equality and hashCode use only the masked track, so a set or
 * map treats repeat swipes of one card as one entry regardless of time.
 */
package com.calvotro.engine.msr;

public class SwipeTime
{
  private static final long RESWIPE_THRESHOLD = 5000L;
  private final String maskedTrack2;
  private final long time;

  public SwipeTime(String maskedTrack2)
  {
    this.maskedTrack2 = maskedTrack2;
    this.time = System.currentTimeMillis();
  }

  public boolean isRecent() {
    long now = System.currentTimeMillis();
    // Recent means under 5000 ms have passed. A swipe captured at t=1000 is recent at 5999 but not
    // at 6000.
    return this.time + RESWIPE_THRESHOLD > now;
  }

  public boolean equals(Object o)
  {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;

    SwipeTime that = (SwipeTime)o;

    if (this.maskedTrack2 != null ? !this.maskedTrack2.equals(that.maskedTrack2) : that.maskedTrack2 != null) return false;

    return true;
  }

  public int hashCode()
  {
    return this.maskedTrack2 != null ? this.maskedTrack2.hashCode() : 0;
  }
}
