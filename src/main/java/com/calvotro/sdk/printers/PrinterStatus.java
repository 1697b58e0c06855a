/*
 * Each constant pairs a display string resource with a Level. isOk scans a list for any FAILURE
 * level, toStringList and fromStringList turn a list into comma-joined constant names and back,
 * and parcels carry the constant's name.
 */
package com.calvotro.sdk.printers;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calvotro.common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A state a printer reports, with the string that names it (displayId) and how it bears on printing: a
 * FAILURE status stops jobs, a WARNING does not. Lists of statuses are stored as their names joined by
 * commas.
 */
public enum PrinterStatus implements Parcelable {
  OK(R.string.print_status_ok, Level.INFO),
  /**
   * ERROR and OTHER share display string and level, so users and isOk see them alike; only the
   * name differs.
   */
  ERROR(R.string.print_status_other, Level.FAILURE),
  OTHER(R.string.print_status_other, Level.FAILURE),
  CONNECT_FAILURE(R.string.print_status_connect_failure, Level.FAILURE),
  OFFLINE(R.string.print_status_offline, Level.FAILURE),
  COVER_OPEN(R.string.print_status_cover_open, Level.FAILURE),
  OUT_OF_PAPER(R.string.print_status_out_of_paper, Level.FAILURE),
  /**
   * A WARNING, like BUSY, BATTERY_15 and SIGNAL_LEVEL_0, leaves isOk true, while OUT_OF_PAPER
   * above stops printing.
   */
  LOW_PAPER(R.string.print_status_low_paper, Level.WARNING),
  BUSY(R.string.print_status_busy, Level.WARNING),
  BATTERY_15(R.string.print_status_battery_15, Level.WARNING),
  BATTERY_25(R.string.print_status_battery_25, Level.INFO),
  BATTERY_50(R.string.print_status_battery_50, Level.INFO),
  BATTERY_75(R.string.print_status_battery_75, Level.INFO),
  BATTERY_FULL(R.string.print_status_battery_full, Level.INFO),
  CHARGER_CONNECTED(R.string.print_status_charger_connected, Level.INFO),
  CHARGER_DISCONNECTED(R.string.print_status_charger_disconnected, Level.INFO),
  SIGNAL_LEVEL_0(R.string.print_status_signal_level_0, Level.WARNING),
  SIGNAL_LEVEL_1(R.string.print_status_signal_level_1, Level.INFO),
  SIGNAL_LEVEL_2(R.string.print_status_signal_level_2, Level.INFO),
  SIGNAL_LEVEL_3(R.string.print_status_signal_level_3, Level.INFO),
  SIGNAL_LEVEL_4(R.string.print_status_signal_level_4, Level.INFO);

  public enum Level {
    INFO, WARNING, FAILURE
  }

  public final int displayId;
  public final Level level;

  PrinterStatus(int displayId, Level level) {
    this.displayId = displayId;
    this.level = level;
  }

  /** True when no status in the list stops printing. */
  public static boolean isOk(List<PrinterStatus> statuses) {
    // An empty list gives true; the list itself must not be null.
    for (PrinterStatus status : statuses) {
      if (status.level == Level.FAILURE) {
        return false;
      }
    }
    return true;
  }

  public static String toStringList(List<PrinterStatus> statuses) {
    // Joins each constant's name, so [OK, BUSY] becomes "OK,BUSY" and an empty list becomes "".
    return TextUtils.join(",", statuses);
  }

  /** Reads what toStringList wrote; null or empty gives an empty list. */
  public static List<PrinterStatus> fromStringList(String names) {
    List<PrinterStatus> statuses = new ArrayList<PrinterStatus>();
    if (!TextUtils.isEmpty(names)) {
      for (String name : names.split(",")) {
        // valueOf takes only exact names: " BUSY" with a space, or the empty piece in "OK,,BUSY",
        // throws IllegalArgumentException.
        statuses.add(valueOf(name));
      }
    }
    return statuses;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name());
  }

  public static final Parcelable.Creator<PrinterStatus> CREATOR = new Parcelable.Creator<PrinterStatus>() {
    @Override
    public PrinterStatus createFromParcel(Parcel source) {
      // Lookup by name keeps parcels valid when constants are reordered; an unknown name throws.
      return valueOf(source.readString());
    }

    @Override
    public PrinterStatus[] newArray(int size) {
      return new PrinterStatus[size];
    }
  };
}
