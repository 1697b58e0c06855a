package com.calvotro.common2.crash;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.crash.collector.AppInfoCollector;
import com.calvotro.common2.crash.collector.Collector;
import com.calvotro.common2.crash.collector.DeviceInfoCollector;
import com.calvotro.common2.crash.collector.EthernetInfoCollector;
import com.calvotro.common2.crash.collector.ExceptionCollector;
import com.calvotro.common2.crash.collector.InstalledPackagesCollector;
import com.calvotro.common2.crash.collector.LogcatCollector;
import com.calvotro.common2.crash.collector.MemoryCollector;
import com.calvotro.common2.crash.collector.PidCollector;
import com.calvotro.common2.crash.collector.ThreadCollector;
import com.calvotro.common2.crash.collector.TimeCollector;
import com.calvotro.common2.crash.collector.UsbInfoCollector;
import com.calvotro.common2.crash.collector.WifiInfoCollector;
import com.calvotro.sdk.util.CloverAccount;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Gathers diagnostics from a fixed list of collectors, writes them to a DataMap file in the crash
 * directory, and asks another package's service to process stored crashes. report collects, adds
 * the exception or message, stores, and calls process only when a file was written. One shared
 * instance holds the application context.
 */
public class Reporter {

  private final Context context;

  private static Reporter INSTANCE;

  public static final File CRASH_DIR = new File(Environment.getExternalStorageDirectory(), "crash");

  /**
   * Collectors run in list order and are merged with putAll, so a later collector overwrites any
   * key an earlier one also set.
   */
  @SuppressWarnings("serial")
  private final List<Collector> COLLECTORS = new ArrayList<Collector>() {{
    add(new DeviceInfoCollector());
    add(new AppInfoCollector());
    add(new WifiInfoCollector());
    add(new EthernetInfoCollector());
    add(new UsbInfoCollector());
    add(new MemoryCollector());
    add(new TimeCollector());
    add(new ThreadCollector());
    add(new LogcatCollector());
    add(new InstalledPackagesCollector());
    add(new PidCollector());
  }};

  private Reporter(Context context) {
    this.context = context;
  }

  public static synchronized Reporter getInstance(Context context) {
    if (INSTANCE == null) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // an activity; later calls ignore their argument.
        INSTANCE = new Reporter(context.getApplicationContext());
    }
    return INSTANCE;
  }

  public File store(DataMap data) {
    // The mkdirs result is ignored; the exists check below decides whether writing goes ahead.
    CRASH_DIR.mkdirs();

    File f = null;

    if (!CRASH_DIR.exists()) {
      ALog.e(this, "does not exist: %s", CRASH_DIR);
      return null;
    }

    long free = CRASH_DIR.getUsableSpace();
    // Nothing is written unless at least 100,000,000 bytes are usable; below that store returns
    // null and no processing starts.
    if (free < 100000000) {
      ALog.w(this, "free space: %s, not writing crash report", free);
      return null;
    }

    FileWriter fileWriter = null;
    try {
      // A random UUID keeps each report in its own file, e.g. crash-<uuid>.data.
      f = new File(CRASH_DIR, String.format("crash-%s.data", UUID.randomUUID().toString()));
      fileWriter = new FileWriter(f);
      data.store(fileWriter);
    } catch (IOException ex) {
      ALog.e(this, ex, "unable to persist crash file");
      return null;
    }
    finally {
      if (fileWriter != null) {
        try {
          fileWriter.close();
        }
        catch (IOException ioe){}
      }
    }
    return f;
  }

  /**
   * Parses text in DataMap's key=value form and stores it; returns null if parsing or writing
   * fails.
   */
  public File store(String s) {
    Reader r = new StringReader(s);
    File f;
    try {
      DataMap data = new DataMap();
      data.load(r);
      f = store(data);
    } catch (IOException e) {
      e.printStackTrace();
      f = null;
    } finally {
      try {
        r.close();
      } catch (IOException e) {
      }
    }
    return f;
  }

  private DataMap collect() {
    DataMap data = new DataMap();
    for (Collector c : COLLECTORS) {
      try {
        // Each collector is guarded on its own, so one that throws loses only its own entries.
        data.putAll(c.collect(context));
      } catch (Throwable t) {
        ALog.e(this, t, "problem collecting crash data");
      }
    }
    return data;
  }

  public void report(Throwable t) {
    DataMap data = collect();

    if (t != null) {
      // Exception entries are merged last and replace any same-named keys from the collectors.
      data.putAll(new ExceptionCollector(t).collect(context));
    }

    File f = store(data);
    if (f != null) {
      process();
    }
  }

  public void report(String message) {
    DataMap data = collect();

    if (message != null) {
      data.put("MESSAGE", message);
    }

    File f = store(data);
    if (f != null) {
      process();
    }
  }

  public void process() {
    // Sends the process-crashes action, limited to one fixed package, with the current account
    // attached as an extra.
    Intent intent = new Intent("com.calvotro.intent.action.PROCESS_CRASHES").setPackage("com.calvotro.engine").putExtra("account", CloverAccount.getAccount(context));
    context.startService(intent);
  }
}
