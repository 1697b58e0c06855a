/*
 * Formats dates and times for display and printing in the primary locale from BilingualLocaleUtils
 * and the default time zone. The printer format joins the date with a compact time.
 */
package com.calvotro.common2.orders.v3;

import android.content.Context;

import com.calvotro.common2.BilingualLocaleUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {
  public static String formatDate(Context context, Date date) {
    DateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy", BilingualLocaleUtils.getPrimaryLocale(context.getResources()));
    // The time zone is set explicitly so output follows the device's current default zone.
    formatter.setTimeZone(TimeZone.getDefault());
    return formatter.format(date);
  }

  public static String formatTime(Context context, Date date) {
    // Uses the medium time style, which includes seconds.
    return formatTime(context, date, DateFormat.MEDIUM);
  }

  public static String formatTime(Context context, Date date, int style) {
    DateFormat formatter = DateFormat.getTimeInstance(style, BilingualLocaleUtils.getPrimaryLocale(context.getResources()));
    formatter.setTimeZone(TimeZone.getDefault());
    return formatter.format(date);
  }

  public static String formatPrinterDateTime(Context context, Date date) {
    return formatDate(context, date)+" "+formatPrinterTime(context, date);
  }

  public static String formatPrinterTime(Context context, Date date) {
    String s = formatTime(context, date);
    if (Locale.US.equals(BilingualLocaleUtils.getPrimaryLocale(context.getResources()))) {
      // Only in the US locale, every capital M is removed, so "PM" becomes "P" and "AM" becomes
      // "A".
      s = s.replace("M","");
    }
    // Spaces are removed in every locale, so a US time "3:05:09 PM" prints as "3:05:09P".
    s = s.replace(" ","");
    return s;
  }
}
