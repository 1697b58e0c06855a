/*
 * Collects ANR reports from the system DropBox on Clover Station devices and posts them to the
 * device service. schedule sets a wakeup alarm that starts this service about hourly, first firing
 * roughly an hour after the call. Each run sets the logcat line count captured for the three ANR
 * tags, then walks each tag's entries from the stored last time. It sends every entry, moving the
 * time forward after each successful send. The payload is a merchant header followed by a JSON
 * object that holds the merchant fields and the report body.
 */
package com.calvotro.engine.anr;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.DropBoxManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.core.api.performance.requests.ANRSubmitRequest;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.io.http.JsonHttpClient;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.util.Platform;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRService extends IntentService {
  private static final String SETTINGS_ERROR_LOGCAT_PREFIX = "logcat_for_";
  /**
   * Number of logcat lines checkDropBoxSettings writes for each ANR tag.
   */
  private static final int NUM_LINES_LOGCAT_FOR_ANR = 5000;
  private static final String[] ANR_REPORT = { "data_app_anr", "system_app_anr", "system_server_anr" };

  public static void schedule(Context context) {
    if (Platform.isCloverStation()) {
      ALog.d(ANRService.class, "schedule inexact repeating broadcast every fifteen minutes");
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, so calling schedule
      // again replaces the alarm rather than adding another.
      PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, ANRService.class), PendingIntent.FLAG_UPDATE_CURRENT);
      am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (60 * 60 * 1000), AlarmManager.INTERVAL_HOUR, pi);
    }
  }

  public ANRService() {
    super("ANRService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (Platform.isCloverStation()) {
      checkDropBoxSettings();

      try {
        // This is -1 when nothing was ever stored. The value is carried across all three tags, so
        // a later tag starts from the time an earlier tag's entries reached.
        long lastTime = getLastTracesTime();
        for(String report : ANR_REPORT) {
          DropBoxCrashReports crashes = new DropBoxCrashReports(this, report, lastTime);
          for(DropBoxManager.Entry e: crashes) {
            try {
              if(send(buildReportObject(crashes.getContent(e, report, e.getTimeMillis())).toString())) {
                // A failed send leaves lastTime unchanged, but a later successful entry still
                // moves it past the failed one.
                lastTime = e.getTimeMillis();
              }
            }
            catch(Exception ee) {
              ALog.e(this, ee, "Exception while sending crash report to server");
            }
          }
        }
        // Saved only when the whole loop runs without an outer exception.
        setLastTracesTime(lastTime);
      }
      catch(Exception e) {
        ALog.e(this, e, "Exception querying DropBox reports");
      }
    }
  }

  private void checkDropBoxSettings() {
    try {
      ContentResolver cr = getContentResolver();
      final String[] dropboxTags = {"data_app_anr", "system_app_anr", "system_server_anr"};
      for (String tag : dropboxTags) {
        // A missing setting reads as 0, so it gets written on the first run. The write is skipped
        // once the value already matches.
        if (Settings.Global.getInt(cr, SETTINGS_ERROR_LOGCAT_PREFIX + tag, 0) != NUM_LINES_LOGCAT_FOR_ANR) {
          Settings.Global.putInt(cr, SETTINGS_ERROR_LOGCAT_PREFIX + tag, NUM_LINES_LOGCAT_FOR_ANR);
        }
      }
    } catch (Exception e) {
      ALog.e(this, e, "Exception while setting logcat lines to capture");
    }
  }

  /**
   * Returns true only when the post finishes without an exception. It returns false with no active
   * merchant or no token.
   */
  private boolean send(String content) {
    boolean success = false;
    Merchant m = MerchantFactory.getActive(this);
    if (m != null) {
      if (m.getToken() == null) {
        ALog.d(this, "auth token is null, not sending anr");
        return false;
      }
      final String s = getTraceHeader() + content;
      final String url = DeviceService.getDeviceService(this).buildUrl("/v2/internal/anr");
      ANRSubmitRequest req = ANRSubmitRequest.newInstance(m.getId(), m.getName(), s);
      try {
        JsonHttpClient.post(this, url, req, Void.class, m.getToken());
        ALog.d(this, "sent trace successfully");
        success = true;
      }
      catch (JsonHttpClientException e) {
        switch(e.getStatusCode()) {
          // A 413 response means the payload was too large, so the log records the length of the
          // text.
          case 413:
            ALog.e(this, e, "failed to send trace: (too long, %d bytes)", s.length());
            break;

          default:
            e.printStackTrace();
            ALog.d(this, e, "failed to send trace");
            break;
        }
      }
      catch(Exception e) {
        e.printStackTrace();
        ALog.d(this, e, "failed to send trace");
      }
    }
    return success;
  }

  private String getTraceHeader() {
    String id = "?";
    String name = "?";
    Merchant m = MerchantFactory.getActive(this);
    if (m != null) {
      id = m.getId();
      name = m.getName();
    }

    // Placeholders "?" stand in for the id and name when no merchant is active.
    return String.format("### ID: %s\n### NAME: %s\n\n", id, name);
  }

  /**
   * Builds {"report": {"merchantId", "merchantName", "body"}}, leaving out the merchant fields
   * when no merchant is active.
   */
  private JSONObject buildReportObject(String body) throws JSONException {
    JSONObject report = new JSONObject();
    JSONObject req = new JSONObject();
    Merchant m = MerchantFactory.getActive(this);
    if (m != null) {
      report.put("merchantId", m.getId());
      report.put("merchantName", m.getName());
    }
    report.put("body", body);
    req.put("report", report);
    return req;
  }

  long getLastTracesTime() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The default -1 means no successful send has been recorded yet.
    return prefs.getLong("lastTraces", -1);
  }

  void setLastTracesTime(long time) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.edit().putLong("lastTraces", time).apply();
  }
}
