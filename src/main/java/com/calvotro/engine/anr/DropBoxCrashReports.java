/*
 * Walks the system DropBox for one tag, starting after a given time, and turns each entry into
 * report text. The iterator keeps its own cursor time: next() asks DropBoxManager for the first
 * entry after the cursor and moves the cursor to that entry's time, while hasNext() does the same
 * lookup and closes what it gets. Entries handed out by next() stay open until getContent closes
 * them. getContent picks the content source by platform and release, then prefixes the entry's tag
 * and timestamp.
 */
package com.calvotro.engine.anr;

import android.content.Context;
import android.os.Build;
import android.os.DropBoxManager;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.Platform2;

import java.util.Iterator;
import java.util.Locale;

public class DropBoxCrashReports implements Iterable<DropBoxManager.Entry> {

  // include these in the query
  public static final String[] TAGS = new String[]{
      "system_app_crash",
      "system_app_native_crash",
      "system_app_anr",
      "system_server_crash",
      "system_server_native_crash",
      "system_server_anr",
      "system_server_wtf", "data_app_crash",
      "data_app_native_crash",
      "data_app_anr",
      "clover_debug", "SYSTEM_TOMBSTONE"
  };

  /**
   * Cap passed to Entry.getText: 10 * 1024 * 1024 = 10,485,760 bytes.
   */
  public static final int MAX_CONTENT_FILE_SIZE = 10 * 1024 * 1024;

  public final long startTime;
  public final String tag;

  private final Context context;
  private final DropBoxManager dropBoxManager;

  public DropBoxCrashReports(Context context, String tag, long startTime) {
    this.context = context;
    this.startTime = startTime;
    this.tag = tag;
    this.dropBoxManager = (DropBoxManager) context.getSystemService(
        Context.DROPBOX_SERVICE);
  }

  @Override
  public Iterator<DropBoxManager.Entry> iterator() {
    return new Iterator<DropBoxManager.Entry>() {
      // Each iterator starts from the constructor's startTime, so iterating twice replays the same
      // entries.
      private long timestamp = startTime;

      @Override
      public boolean hasNext() {
        DropBoxManager.Entry entry = getNextEntry(dropBoxManager, timestamp, tag);
        if (entry != null) {
          // The probe entry is only a look-ahead; next() fetches its own copy, so this one is
          // closed to release any file it holds.
          entry.close();
          return true;
        }
        return false;
      }

      @Override
      public DropBoxManager.Entry next() {
        DropBoxManager.Entry entry = getNextEntry(dropBoxManager, timestamp, tag);
        if (entry != null) {
          timestamp = entry.getTimeMillis();
          return entry;
        }
        // When nothing follows the cursor this returns null instead of throwing, and the cursor
        // stays where it was.
        return null;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  private static DropBoxManager.Entry getNextEntry(DropBoxManager dropBoxManager, long msec, String tag) {
    try {
      // Returns the first entry for this tag strictly after msec, or null when there is none.
      return dropBoxManager.getNextEntry(tag, msec);
    } catch (Exception e) {
      // guard against SecurityException, etc
      ALog.w(DropBoxCrashReports.class,"unable to get next dropbox entry: %s", e);
    }
    return null;
  }

  public String getContent(DropBoxManager.Entry entry, String tag, long msec) {
    try {
      String text = getEntryContent(entry, tag, msec);
      if (text == null) return null;
      StringBuilder sb = new StringBuilder();
      sb.append(String.format(Locale.US, "DropBox Tag: %s%n", entry.getTag()));
      sb.append(String.format(Locale.US, "Event timestamp: %d%n", entry.getTimeMillis()));
      sb.append(text);
      return sb.toString();
    } finally {
      // The entry is closed whether or not content was read, so callers must not use it
      // afterwards.
      entry.close();
    }
  }

  private String getEntryContent(DropBoxManager.Entry entry, String tag, long msec) {
    // The provider route is taken only on isClover devices running API 24 or 25; every other case
    // reads the entry itself, capped at MAX_CONTENT_FILE_SIZE.
    boolean needCsf = Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    if (Platform2.isClover() && needCsf) {
      return new CsfGetDropboxContentClient(context).getEntryContent(tag, msec);
    } else {
      return entry.getText(MAX_CONTENT_FILE_SIZE);
    }
  }
}
