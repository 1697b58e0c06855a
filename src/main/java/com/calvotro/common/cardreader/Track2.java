package com.calvotro.common.cardreader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a track-2 string into exactly six leading digits, four trailing digits, and a two-digit
 * expiry year and month, and checks expiry against the device clock. Null or non-matching input
 * leaves the digit strings null and month and year at -1; isValid reports that as invalid and
 * isExpired as not expired. equals and hashCode use the same four fields.
 */
public class Track2 {
  private static final Pattern PATTERN_TRACK2 =
      Pattern.compile("^.?(\\d{6})\\*+(\\d{4})=(\\d{2})(\\d{2})\\*+.?$");

  private final String first6;
  private final String last4;
  private final int month;
  private final int year;

  public Track2(String track2) {
    if (track2 == null) {
      this.first6 = null;
      this.last4 = null;
      this.month = -1;
      this.year = -1;
    } else {
      Matcher matcher = PATTERN_TRACK2.matcher(track2);
      if (!matcher.matches()) {
        this.first6 = null;
        this.last4 = null;
        this.month = -1;
        this.year = -1;
      } else {
        this.first6 = matcher.group(1);
        this.last4 = matcher.group(2);
        // The year precedes the month, so 2512 gives year 25, month 12.
        this.year = Integer.parseInt(matcher.group(3));
        this.month = Integer.parseInt(matcher.group(4));
      }
    }
  }

  public Track2(byte[] track2) {
    // new String(byte[]) decodes with the platform default charset.
    this(track2 != null ? new String(track2) : null);
  }

  public String getFirst6() {
    return first6;
  }

  public String getLast4() {
    return last4;
  }

  public int getMonth() {
    return month;
  }

  public int getYear() {
    return year;
  }

  public boolean isValid() {
    return first6 != null;
  }

  public boolean isExpired() {
    if (!isValid()) {
      return false;
    }
    Date date = new Date();
    // The comparison uses two-digit values, and the expiry month itself still counts as current.
    int currYear = Integer.parseInt(new SimpleDateFormat("yy").format(date));
    int currMonth = Integer.parseInt(new SimpleDateFormat("MM").format(date));
    if (currYear > year) {
      return true;
    } else if (currYear == year && currMonth > month) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "%s{first6=%s, last4=%s, year=%02d, month=%02d}",
        this.getClass().getSimpleName(), first6, last4, year, month);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Track2 track2 = (Track2) o;

    if (month != track2.month) return false;
    if (year != track2.year) return false;
    if (first6 != null ? !first6.equals(track2.first6) : track2.first6 != null) return false;
    if (last4 != null ? !last4.equals(track2.last4) : track2.last4 != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = first6 != null ? first6.hashCode() : 0;
    result = 31 * result + (last4 != null ? last4.hashCode() : 0);
    result = 31 * result + month;
    result = 31 * result + year;
    return result;
  }
}
