/*
 * Uploads crash, ANR and native tombstone entries from the DropBox to a server, resuming from a
 * saved time. processDropBox reads the stored time, walks every tag in DropBoxCrashReports.TAGS
 * from that time, records a counter metric per entry, and uses SimilarityProvider to hold back
 * repeats before calling send. send posts the report for the active merchant and maps each failure
 * to abandon (skip the entry) or abort (stop and reschedule through DropBoxReceiver). The newest
 * handled entry time is written back to shared preferences so the next run starts after it.
 */
package com.calvotro.engine.anr;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.DropBoxManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import com.calvotro.common.AppException;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common.metrics.Tag;
import com.calvotro.core.api.performance.requests.ANRSubmitRequest;
import com.calvotro.core.api.performance.requests.CrashSubmitRequest;
import com.calvotro.core.api.performance.requests.ErrorSubmitRequest;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineApplication;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.crash.CrashConfigs;
import com.calvotro.engine.crash.SimilarityProvider;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.util.Platform;
import com.calvotro.settings.CloverSettings;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropBoxReporter {

  /**
   * Shared-preferences key for the last handled entry time; when it is absent the stored time
   * reads as -1.
   */
  public static final String PREF_LAST_REPORT_TIME = "lastReportTime";

  private final Context context;
  private final String reportHeader;
  private final CrashConfigs crashConfigs;

  /**
   * SUCCESS and FAIL_ABANDON both advance past the entry; FAIL_ABORT leaves it to be read again on
   * the next scheduled run.
   */
  private enum SendResult {
    SUCCESS,
    FAIL_ABANDON,
    FAIL_ABORT
  }

  private static final long SEND_AT_TIME = 10L * DateUtils.MINUTE_IN_MILLIS; // 10 min in ms

  /**
   * Repeat counts at which a similar report is still sent: the 1st, 2nd, 5th, 10th and so on up to
   * the 1000th; counts in between depend on the SEND_AT_TIME check.
   */
  private static final List<Integer> SEND_AT_COUNT = Arrays.asList(1, 2, 5, 10, 50, 100, 200, 500, 1000);

  private static final double SIMILARITY_THRESHOLD = 0.9d;

  private static final long TRIM_AGE = DateUtils.HOUR_IN_MILLIS;

  /**
   * Matches text like "Package: com.example.app v42 (1.0)", giving group 1 com.example.app and
   * group 2 42.
   */
  private static final Pattern PACKAGE_PATTERN = Pattern.compile("Package:\\s+(.*?)\\s+v(\\d+)\\s+\\(.*?\\)");
  /**
   * Captures the text between ">>>" and "<<<" on one line; for ">>> com.example.app <<<" group 1
   * is " com.example.app " with its spaces.
   */
  private static final Pattern TOMBSTONE_PACKAGE_PATTERN = Pattern.compile(">{3}?(.*)<{3}?");

  private static final String SETTINGS_ERROR_LOGCAT_PREFIX = "logcat_for_";
  /**
   * Written to Settings.Global as logcat_for_<tag>, which Android reads to decide how many logcat
   * lines to attach to entries with that tag.
   */
  private static final int NUM_LINES_LOGCAT_FOR_ANR = 5000;

  public DropBoxReporter(Context context) {
    this.context = context.getApplicationContext();
    this.reportHeader = buildReportHeader();
    this.crashConfigs = CrashConfigs.instance(context);
  }

  /**
   * Built once in the constructor; a missing merchant id or name shows as "?". Only ANR reports
   * carry this header.
   */
  private String buildReportHeader() {
    String idCol = CloverSettings.Merchant.getString(context.getContentResolver(), "merchant_id");
    String nameCol = CloverSettings.Merchant.getString(context.getContentResolver(), "merchant_name");
    idCol = idCol == null? "?": idCol;
    nameCol = nameCol == null? "?": nameCol;
    return String.format(Locale.US, "### ID: %s\n### NAME: %s\n\n", idCol, nameCol);
  }

  private void reportMetric(String name, String text) {
    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(text)) return;

    //read up to the first 1K characters, or the whole string.
    text=text.substring(0,Math.min(text.length(),1024));

    // A report without a "Process:" line in its first 1024 characters records no metric.
    String process = parseProcess(text);
    if (process == null) return;
    List<Tag> tags = null;
    Pair<String, String> pair = parsePackage(text);
    if (pair != null) {
      Tag tag = new Tag();
      tag.setKey("crashAppVersion");
      tag.setValue(pair.second);
      tags = Collections.singletonList(tag);
    }
    // The key joins tag and process, e.g. data_app_crash with process com.example.app gives
    // "data_app_crash.com.example.app"; the app version tag is attached only when a Package line
    // matched.
    String key = String.format(Locale.US, "%s.%s", name, process);
    Counters.instance(context).increment(key, 1, tags);
  }

  private static Pair<String, String> parsePackage(String text) {
    if (TextUtils.isEmpty(text)) return null;
    Matcher matcher = PACKAGE_PATTERN.matcher(text);
    if (!matcher.find()) return null;
    return Pair.create(matcher.group(1), matcher.group(2));
  }

  private static String parseProcess(String text) {
    if (TextUtils.isEmpty(text)) return null;
    int index = text.indexOf("Process:");
    if (index == -1) return null;
    // Keeps the rest of the Process line: "Process: com.example.app\n" splits into "" and
    // "com.example.app".
    String[] tokens = text.substring(index, text.indexOf('\n', index)).split("Process: ");
    return tokens.length < 2? null: tokens[1];
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
  private void checkDropBoxSettings(String[] dropBoxTags) {

    // Runs only when Platform.isCloverStation() is true and the app holds WRITE_SECURE_SETTINGS;
    // any failure is logged and processing goes on.
    if (!Platform.isCloverStation()) return;
    try {
      if (EngineApplication.isAllowed(context, Manifest.permission.WRITE_SECURE_SETTINGS)) {
        ContentResolver cr = context.getContentResolver();
        for (String tag : dropBoxTags) {
          int numLogLines = Settings.Global.getInt(cr, SETTINGS_ERROR_LOGCAT_PREFIX + tag, 0);
          // Writes only when the value differs, so repeat runs leave the settings untouched.
          if (numLogLines != NUM_LINES_LOGCAT_FOR_ANR) {
            Settings.Global.putInt(cr, SETTINGS_ERROR_LOGCAT_PREFIX + tag, NUM_LINES_LOGCAT_FOR_ANR);
          }
        }
      }
    } catch (Exception e) {
      ALog.e(context, e, "Exception while setting logcat lines to capture");
    }
  }

  public void processDropBox() {

    checkDropBoxSettings(DropBoxCrashReports.TAGS);

    // Trim crash and anr providers of old events.  Using an age check instead
    // of pruning off of events sent

    SimilarityProvider.trim(context, "dropbox-crash", TRIM_AGE);
    SimilarityProvider.trim(context, "dropbox-anr", TRIM_AGE);
    SimilarityProvider.trim(context, "dropbox-SYSTEM_TOMBSTONE", TRIM_AGE);

    try {
      long lastMsec = getLastReportTime();
      // Each tag reads from the stored time; the newest handled time across tags is saved.
      final long startMsec = lastMsec;
      long maxMsec = lastMsec;
      tags:
      for (String tag : DropBoxCrashReports.TAGS) {
        // Before each tag, fold the previous tag's progress into maxMsec, then restart the cursor
        // at the stored time; e.g. stored 100, a crash tag reaching 300 and an ANR tag reaching
        // 200 saves 300.
        maxMsec = Math.max(maxMsec, lastMsec);
        lastMsec = startMsec;
        // getContent receives lastMsec, the time of the last handled entry for this tag, which the
        // provider path passes on as its time extra.
        DropBoxCrashReports dropBoxCrashReports = new DropBoxCrashReports(context, tag, lastMsec);
        for (DropBoxManager.Entry entry : dropBoxCrashReports) {
          try {
            String text = dropBoxCrashReports.getContent(entry, tag, lastMsec);
            // Unreadable entries are passed over by advancing lastMsec, so they are not read
            // again.
            if (text == null) {
              ALog.d(this, "Entry content was null for tag: %s, skipping", entry.getTag());
              lastMsec = entry.getTimeMillis();
              continue;
            }

            ALog.d(this, "Processing dropbox entry tag: %s, headers: %s", entry.getTag(), parseHeaders(text));

            reportMetric(tag, text);

            // Repeats are detected on the trace for crashes, the headers minus timestamp for ANRs,
            // and the backtrace for tombstones; an empty key is logged and the entry is still
            // sent.
            if (isCrash(entry)) {
              final String trace = parseTrace(text);
              if (TextUtils.isEmpty(trace)) {
                ALog.w(this, "empty crash trace found");
              } else if (!isSend("dropbox-crash", trace)) {
                lastMsec = entry.getTimeMillis();
                continue;
              }
            } else if (isAnr(entry)) {
              final Map<String, String> headers = parseHeaders(text);
              // Dropped so the per-event timestamp that getContent prepends does not make every
              // ANR look distinct.
              headers.remove("Event timestamp");
              if (headers.isEmpty()) {
                ALog.w(this, "empty ANR headers found");
              } else if (!isSend("dropbox-anr", headers.toString())) {
                lastMsec = entry.getTimeMillis();
                continue;
              }
            } else if (isTombstone(entry)) {
              final String trace = parseBackTrace(text);
              if (TextUtils.isEmpty(trace)) {
                ALog.w(this, "empty back trace found");
              } else if (!isSend("dropbox-SYSTEM_TOMBSTONE", trace)) {
                lastMsec = entry.getTimeMillis();
                continue;
              }
              // The package name from the ">>> ... <<<" line is inserted as a Package line after
              // the first line of the text.
              String pkgName = getPackageNameFromTombstone(text);
              text = addPackageToTombstone (text, pkgName);
            }
            // Tags that match none of the three checks, such as system_server_wtf, reach send with
            // no repeat check.
            SendResult result = send(entry, text);
            ALog.i(this, "Send result: %s, for tag: %s", result, tag);
            switch (result) {
              case SUCCESS:
                // increment last send msec to the most recent successful entry time
                lastMsec = entry.getTimeMillis();
                break;
              case FAIL_ABANDON:
                // increment last send msec so we skip over this entry since bad / no values
                ALog.e(this, "Send failed (%s)", result);
                lastMsec = entry.getTimeMillis();
                break;
              case FAIL_ABORT:
                // Retry in 15 minutes; the tag loop stops, and the time saved is this tag's
                // progress alone.
                DropBoxReceiver.schedule(context);
                maxMsec = lastMsec;
                break tags;
            }
          } catch (Exception e) {
            // An exception on one entry moves past that entry and continues with the next.
            lastMsec = entry.getTimeMillis();
            ALog.e(this, e, "Send failed");
          }
        }
      }
      // Saved after an abort too; a failure in the outer query skips the save and reschedules
      // instead.
      setLastReportTime(Math.max(maxMsec, lastMsec));

    } catch (Exception e) {
      ALog.e(this, e, "Send query failed");
      DropBoxReceiver.schedule(context);

    }
  }

  /**
   * Returns true to send. On the "cardhu" product crashConfigs must allow the text first, and a
   * blocked text returns before insert, so it is not counted. The text is then recorded with
   * SimilarityProvider; it is sent when the returned count is on SEND_AT_COUNT, or else when
   * insert.time is more than ten minutes before now. E.g. count 3 with insert.time 11 minutes ago
   * sends; count 3 at 4 minutes does not.
   */
  private boolean isSend(String name, String text) {
    boolean send = false;

    //block on the device config if we are using cardhu
    if("cardhu".equals(android.os.Build.PRODUCT)) {
      if(crashConfigs.isShowError(text)) {
        ALog.d(this, "sending crash report NOT blocked by crash config");
      } else {
        ALog.d(this, "sending crash report blocked by crash config");
        return false;
      }
    }

    SimilarityProvider.Insert insert = SimilarityProvider.insert(context, name, text, SIMILARITY_THRESHOLD);

    if (SEND_AT_COUNT.contains(insert.count)) {
      send = true;
      ALog.d(this, "sending crash report because of count: %s", insert.count);
    } else {
      ALog.d(this, "NOT sending crash report because of count: %s", insert.count);
    }

    if (!send) {
      long now = System.currentTimeMillis();
      if (insert.time + SEND_AT_TIME < now) {
        send = true;
        ALog.d(this, "sending crash report because of elapsed time: %d", now - insert.time);
      } else {
        ALog.d(this, "NOT sending crash report because of elapsed time: %d", now - insert.time);
      }
    }
    return send;
  }

  private Map<String, String> parseHeaders(String text) {

    // we only need the header so get the first 1000 characters.
    String[] tokens = text.substring(0, Math.min(text.length(), 1000)).split("\\r?\\n");
    Map<String, String> headers = new HashMap<>();
    for (String token : tokens) {
      // Headers end at the first blank line; only the lines before it are parsed.
      if (TextUtils.isEmpty(token)) break;
      // Splits on colons with optional spaces: "Process: com.example.app" maps Process to
      // com.example.app; pieces after the second are dropped, and a line with no colon maps to
      // null.
      String[] vals = token.split("\\s*:\\s*");
      if (vals.length == 0) continue;
      headers.put(vals[0], vals.length > 1 ? vals[1] : null);
    }
    return headers;
  }

  private String parseTrace(String text) {
    // we only need the trace
    String[] tokens = text.substring(0, Math.min(text.length(), 1000)).split("\\r?\\n");
    StringBuilder sb = new StringBuilder();
    boolean found = false;
    for (String token : tokens) {
      if (TextUtils.isEmpty(token)) {
        found = true;
      } else if (found) {
        if (TextUtils.isEmpty(token)) break;
        sb.append(token).append("\n");
      }
    }
    return sb.toString();
  }

  private String parseBackTrace(String text) {
    // we only need the backtrace
    // really only used for tombstone
    String[] tokens = text.split("\\r?\\n");
    StringBuilder sb = new StringBuilder();
    boolean found = false;
    for (String token : tokens) {
      if (token.contains("backtrace:")) {
        found = true;
      } else if (found) {
        if (TextUtils.isEmpty(token)) break;
         sb.append(token).append("\n");
      }
    }
    return sb.toString();
  }

  private String getPackageNameFromTombstone (String text) {
    // get the package name from between ">>>" and "<<<"
    Matcher matcher = TOMBSTONE_PACKAGE_PATTERN.matcher(text);
    if (matcher.find()) {
      return matcher.group(1);
    }
    return null;
  }

  private String addPackageToTombstone (String text, String pkgName) {
    StringBuilder pkgSb = new StringBuilder();
    pkgSb.append("Package").append(":").append(pkgName).append("\n");

    StringBuilder sb = new StringBuilder(text);
    // With no newline, indexOf gives -1 and the line goes at the start; e.g. "A\nB" with
    // com.example.app becomes "A\nPackage:com.example.app\nB".
    int index = sb.indexOf("\n");
    sb.insert(index + 1, pkgSb);
    return sb.toString();
  }

  private static boolean isAnr(DropBoxManager.Entry entry) {
    return entry != null && entry.getTag() != null && entry.getTag().endsWith("_anr");
  }

  /**
   * Matches every tag ending in _crash, including the native_crash ones, so those also go through
   * parseTrace.
   */
  private static boolean isCrash(DropBoxManager.Entry entry) {
    return entry != null && entry.getTag() != null && entry.getTag().endsWith("_crash");
  }

  private static boolean isTombstone(DropBoxManager.Entry entry) {
    return entry != null && entry.getTag() != null && entry.getTag().equals("SYSTEM_TOMBSTONE");
  }

  private SendResult send(DropBoxManager.Entry entry, String text) {
    Merchant merchant = MerchantFactory.getActive(context);
    // No active merchant aborts, so the entry is read again later instead of being skipped.
    if (merchant == null) return SendResult.FAIL_ABORT;
    if (entry == null || TextUtils.isEmpty(text)) {
      ALog.d(this, "null entry or dropbox content");
      return SendResult.FAIL_ABANDON;
    }
    String url = DeviceService.getDeviceService(context).buildUrl("/v2/internal/rom/reports");
    ErrorSubmitRequest requestObj;
    if (isAnr(entry)) {
      // add the merchant header to the ANR report
      text = reportHeader + text;
      requestObj = ANRSubmitRequest.newInstance(merchant.getId(), merchant.getName(), text);
    } else {
      requestObj = CrashSubmitRequest.newInstance(merchant.getId(), merchant.getName(), text);
    }
    try {
      CloverOkHttpClient.instance(context).post(url, requestObj, Void.class, merchant.getToken());
      ALog.d(this, "Sent crash successfully tag: %s ts: %d", entry.getTag(), entry.getTimeMillis());
      return SendResult.SUCCESS;
    } catch (JsonHttpClientException e) {
      // A 4xx won't change, so don't retry; other statuses are retried later
      int status = e.getStatusCode();
      if (isStatus(status, 4)) {
        // 400 errors can't be retried
        ALog.e(this, e, "Send failed with status 4xx (%d), tag: %s ts: %d (abandon)", status, entry.getTag(), entry.getTimeMillis());
        return SendResult.FAIL_ABANDON;
      } else {
        ALog.e(this, e, "Send failed with status: %d, tag: %s ts: %d (abort)", status, entry.getTag(), entry.getTimeMillis());
        return SendResult.FAIL_ABORT;
      }
    } catch (RemoteAppException e) {
      ALog.e(this, e, "Send failed with status: %d, tag: %s ts: %d (abandon)", 499, entry.getTag(), entry.getTimeMillis());
      return SendResult.FAIL_ABANDON;
    } catch (NetworkErrorException e) {
      // Network error should be re-tried
      ALog.e(this, e, "Send failed with IO exception, tag: %s ts: %d (abort)", entry.getTag(), entry.getTimeMillis());
      return SendResult.FAIL_ABORT;
    } catch (AppException e) {
      if (e.getCause() instanceof IOException) {
        // probably a network error
        ALog.e(this, e, "Send failed with IO exception, tag: %s ts: %d (abort)", entry.getTag(), entry.getTimeMillis());
        return SendResult.FAIL_ABORT;
      } else {
        // this is probably an app developer error
        ALog.e(this, e, "Send failed with unhandled app exception, tag: %s ts: %d (abandon)", entry.getTag(), entry.getTimeMillis());
        return SendResult.FAIL_ABANDON;
      }
    } catch (Exception e) {
      // Not sure what happened here, don't blindly retry
      ALog.e(this, e, "Send failed for unknown reason, tag: %s ts: %d (abandon)", entry.getTag(), entry.getTimeMillis());
      return SendResult.FAIL_ABANDON;
    }
  }

  /**
   * Integer division compares the hundreds digit: 404 / 100 = 4 matches 4, while 503 / 100 = 5
   * does not and leads to abort.
   */
  private static boolean isStatus(int status, int startsWith) {
    return (status / 100) == startsWith;
  }

  /**
   * Returns -1 when nothing has been saved, so the first run reads each tag from its oldest entry.
   */
  long getLastReportTime() {
    return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_LAST_REPORT_TIME, -1);
  }

  void setLastReportTime(long time) {
    // apply updates the in-memory value at once and writes to disk later, so the next
    // getLastReportTime sees the new time.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(PREF_LAST_REPORT_TIME, time).apply();
  }
}
