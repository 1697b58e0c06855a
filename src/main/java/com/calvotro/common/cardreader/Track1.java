/*
 * Parses a track-1 string with one regular expression into its leading digit run, trailing digit
 * run, name field and two-digit expiry year and month, and checks expiry against the device clock.
 * Null or non-matching input leaves the strings null and month and year at -1; isValid reports
 * that as invalid and isExpired as not expired. equals and hashCode cover the same five fields.
 */
package com.calvotro.common.cardreader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Track1 {
  /**
   * For "%B411111******1111^CARDHOLDER^2512101", the lazy prefix gives up the letter B, so group 1
   * is 411111, group 2 is 1111, the name is CARDHOLDER, and the year and month are 25 and 12. At
   * least one character must follow the month.
   */
  private static final Pattern PATTERN_TRACK1 =
    Pattern.compile("^.+?(\\d+)\\*+(\\d+)\\^(.+?)\\^(\\d{2})(\\d{2}).+$");

  private final String first6;
  private final String last4;
  private final String name;
  private final int month;
  private final int year;

  public Track1(String track1) {
    if (track1 == null) {
      this.first6 = null;
      this.last4 = null;
      this.name = null;
      this.month = -1;
      this.year = -1;
    } else {
      Matcher matcher = PATTERN_TRACK1.matcher(track1);
      if (!matcher.matches()) {
        this.first6 = null;
        this.last4 = null;
        this.name = null;
        this.month = -1;
        this.year = -1;
      } else {
        this.first6 = matcher.group(1);
        this.last4 = matcher.group(2);
        this.name = matcher.group(3);
        // The expiry field puts the year before the month, so 2512 gives year 25, month 12.
        this.year = Integer.parseInt(matcher.group(4));
        this.month = Integer.parseInt(matcher.group(5));
      }
    }
  }

  public Track1(byte[] track1) {
    // new String(byte[]) decodes with the platform default charset.
    this(track1!=null? new String(track1) : null);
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
    // Both values are two-digit numbers from the default time zone's clock. A card stays current
    // through its expiry month: year 25, month 12 counts as expired only once the clock reads a
    // later month of 25 or any later year.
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
    return String.format(Locale.US, "%s{first6=%s, last4=%s, name=%s, year=%02d, month=%02d}",
        this.getClass().getSimpleName(), first6, last4, name, year, month);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Track1 track1 = (Track1) o;

    if (month != track1.month) return false;
    if (year != track1.year) return false;
    if (first6 != null ? !first6.equals(track1.first6) : track1.first6 != null) return false;
    if (last4 != null ? !last4.equals(track1.last4) : track1.last4 != null) return false;
    if (name != null ? !name.equals(track1.name) : track1.name != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = first6 != null ? first6.hashCode() : 0;
    result = 31 * result + (last4 != null ? last4.hashCode() : 0);
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + month;
    result = 31 * result + year;
    return result;
  }
}
