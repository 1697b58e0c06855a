/*
 * Singleton queue that uploads stored crash reports one at a time. Reports are moved into a
 * sending directory and queued. One background worker posts each to the internal reports URL with
 * the latest token, deletes the file on success, requeues it on failure and waits a minute after
 * every attempt. Files left in that directory are reloaded when the singleton is first built.
 */
package com.calvotro.engine.crash;

import android.content.Context;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.crash.DataMap;
import com.calvotro.common2.crash.Reporter;
import com.calvotro.core.api.performance.requests.CrashSubmitRequest;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.io.http.JsonHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

class CrashSendQueue {
  private static final long RATE_LIMIT = 60000L;

  private static final Executor EXEC = Executors.newSingleThreadExecutor();
  private static final File SEND_DIR = new File(Reporter.CRASH_DIR, "sending");

  private static CrashSendQueue INSTANCE = null;

  private final Context context;
  private final BlockingQueue<CrashSendElement> queue = new LinkedBlockingQueue<CrashSendElement>();
  private final String url;

  private boolean running = false;
  private String token = null;

  /**
   * This is the element the worker is sending now, and it is null between sends. add checks it so
   * a report in flight is not queued a second time.
   */
  private CrashSendElement element = null;

  private CrashSendQueue(Context context) {
    this.context = context;
    this.url = DeviceService.getDeviceService(context).buildUrl("/v2/internal/rom/reports");
  }

  /**
   * The first call builds the singleton on the application context, creates the sending directory
   * and reloads leftover files. The token is set before load so any send that load starts already
   * has it. Later calls only swap in the new token, possibly null, and the worker reads it on its
   * next post.
   */
  static CrashSendQueue getInstance(Context context, String token) {
    if (INSTANCE == null) {
      INSTANCE = new CrashSendQueue(context.getApplicationContext());
      SEND_DIR.mkdirs();
      INSTANCE.token = token;
      INSTANCE.load();

    } else {
      INSTANCE.token = token;
    }
    return INSTANCE;
  }

  private void load() {
    File[] files = SEND_DIR.listFiles();
    if (files != null) {
      for (File f : files) {
        if (LogConfig.DEBUG) ALog.i(this, "loading from send directory: %s", f);
        BufferedReader reader = null;
        try {
          reader = new BufferedReader(new FileReader(f));
          DataMap data = new DataMap();
          data.load(reader);

          add(data, f);
        } catch (IOException e) {
          ALog.w(this, e, "failed load send crash file: %s", f);
          // A file that cannot be read is deleted so it is not retried on every start.
          f.delete();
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

  private void add(CrashSubmitRequest request, File f) {
    // A file outside the sending directory is moved into it, so a pending upload survives a
    // restart and load finds it. The test is a string prefix on the two paths.
    if (!f.toString().startsWith(SEND_DIR.toString())) {
      File dst = new File(SEND_DIR, f.getName());
      f.renameTo(dst);
      f = dst;
    }
    CrashSendElement element = new CrashSendElement(request, f);
    if (element.equals(this.element) || queue.contains(element)) {
      ALog.d(this, "already in queue: %s", element);
      return;
    }

    ALog.d(this, "adding to queue: %s", element);

    queue.offer(element);

    // Only the first add starts the worker. running is never set back to false, so the worker loop
    // lasts for the life of the process.
    if (!running) {
      start();
    }
  }

  void add(DataMap data, File f) {
    String merchantId = data.get("MERCHANT_ID");
    String merchantName = data.get("MERCHANT_NAME");
    String dump = data.toString().replace("\\\n", "\n");
    CrashSubmitRequest request = CrashSubmitRequest.newInstance(merchantId, merchantName, dump);

    add(request, f);
  }

  private void start() {
    running = true;

    EXEC.execute(new Runnable() {
      @Override
      public void run() {
        while (running) {
          try {
            ALog.d(this, "processing queue ...");
            element = queue.take();
            ALog.d(this, "took from queue: %s", element);
            try {
              JsonHttpClient.post(context, url, element.request, Void.class, token);
              if (LogConfig.DEBUG) ALog.i(this, "successfully sent crash report: %s", element);
              element.file.delete();

            } catch (Throwable t) {
              ALog.w(this, t, "failed sending: %s", element);
              // A failed post goes to the back of the queue. It is retried after the other pending
              // reports, each with its own one-minute pause.
              queue.add(element);
            }
            ALog.d(this, "sleeping after send ...");
            SystemClock.sleep(RATE_LIMIT);
            ALog.d(this, "done sleeping");
          } catch (InterruptedException e) {
            // ignored
          }
          element = null;
        }
      }
    });
  }
}
