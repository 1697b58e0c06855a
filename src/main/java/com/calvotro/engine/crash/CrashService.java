/*
 * Intent service that stores an incoming crash report and then decides which stored reports to
 * upload. Each .data file in the crash directory is read, and empty ones are deleted. Reports with
 * a stack trace are inserted into similarity data. Such a report is queued only when the returned
 * count hits a listed milestone or the returned time is more than ten minutes old; otherwise its
 * file is deleted. Queued reports go to the shared send queue with the merchant's token when the
 * account resolves to a merchant, and a null token otherwise.
 */
package com.calvotro.engine.crash;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.crash.DataMap;
import com.calvotro.common2.crash.Reporter;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.sdk.Merchant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CrashService extends IntentService {

  private static final double SIMILARITY_THRESHOLD = 0.9;


  /**
   * These are the similarity counts at which a report is sent. Counts 4 through 9, for example,
   * match none of them, so those reports go out only under the time rule.
   */
  private static final List<Integer> SEND_AT_COUNT = Arrays.asList(1, 2, 3, 10, 50, 100, 200, 500, 1000);
  private static final long SEND_AT_TIME = 10 * 60 * 1000;  // 10 minutes
  private static final long TRIM_AGE = 60 * 60 * 1000;      // 1 hour

  public CrashService() {
    super(CrashService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action = intent.getAction();

    Account account = intent.getParcelableExtra("account");

    if ("com.calvotro.intent.action.REPORT_CRASH".equals(action)) {
      String s = intent.getStringExtra("report");
      if (!TextUtils.isEmpty(s)) {
        Reporter.getInstance(this).store(s);
      } else {
        ALog.w(this, "skipped empty crash report, not storing");
      }
      // Processing runs even when the incoming report was empty, so files stored earlier still get
      // handled.
      process(account);

    } else if ("com.calvotro.intent.action.PROCESS_CRASHES".equals(action)) {
      process(account);

    } else {
      ALog.w(this, "unhandled intent: %s", intent);
    }

  }

  private void process(Account account) {
    Merchant merchant = null;
    if (account != null) {
      merchant = MerchantFactory.getByAccount(this, account);
    }
    String token = null;
    if (merchant != null) {
      token = merchant.getToken();
    }
    CrashSendQueue crashSendQueue = CrashSendQueue.getInstance(this, token);

    File[] files = Reporter.CRASH_DIR.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File file, String s) {
        return s.endsWith(".data");
      }
    });

    if (files != null) {
      if (LogConfig.DEBUG && files.length > 0) ALog.i(this, "starting send of %d crash reports", files.length);

      // The common-crash similarity data is trimmed with a one-hour age once per batch, before
      // this batch's inserts.
      SimilarityProvider.trim(this, "common-crash", TRIM_AGE);

      for (File f : files) {
        if (LogConfig.DEBUG) ALog.i(this, "processing crash report: %s", f);

        BufferedReader reader = null;
        try {
          reader = new BufferedReader(new FileReader(f));
          DataMap data = new DataMap();
          data.load(reader);

          if (data.isEmpty()) {
            ALog.w(this, "crash report empty: %s, skipping", f.toString());
            // delete the crash report
            f.delete();
            continue;
          }

          String trace = data.get("STACK_TRACE");
          if (!TextUtils.isEmpty(trace)) {
            SimilarityProvider.Insert insert = SimilarityProvider.insert(this, "common-crash", trace, SIMILARITY_THRESHOLD);
            ALog.d(this, "crash report insert result: %s", insert);

            boolean add = false;
            if (SEND_AT_COUNT.contains(insert.count)) {
              add = true;
              ALog.d(this, "sending crash report because of count: %s", insert.count);
            }
            long now = System.currentTimeMillis();
            // For example, if insert.time is 660000 ms before now, that exceeds the 600000 ms
            // window, so the report is sent even though its count is no milestone.
            if ((insert.time + SEND_AT_TIME) < now) {
              add = true;
              ALog.d(this, "sending crash report because of time: %s", Long.toString(now - insert.time));
            }

            if (!add) {
              // no need to send, don't queue it up
              ALog.i(this, "not sending, no conditions met");

              f.delete();
              continue;
            }

            // put the count down as we are going to send one of those traces
            data.put("TRACE_COUNT", Integer.toString(insert.count));
          }

          // A report without a stack trace skips the similarity check and is queued directly.
          crashSendQueue.add(data, f);

        } catch (IOException e) {
          // An unreadable file is only logged. It keeps its .data name in the crash directory, so
          // the next process call tries it again.
          if (LogConfig.DEBUG) ALog.w(this, e, "failed reading crash report: %s", f);
        } finally {
          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e) {}
          }
        }
      }
    }
  }

}
