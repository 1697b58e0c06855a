/*
 * Keeps one merchant's push WebSocket open on a pool thread and turns incoming push messages into
 * app broadcasts. run() loops: with a network it calls connect() on WebSocketConnection, which
 * reports back through the Listener callbacks here; after a failure it waits a backoff delay, and
 * a cycle that ends too fast is padded with a random pause. Every wait uses this object's monitor,
 * so connected() and stop() can cut it short. A daemon Timer closes the socket after five minutes
 * without traffic, and sticky broadcasts publish the connected or disconnected status.
 */
package com.calvotro.engine.push;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.message.PushMessage;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common.performance.PLog;
import com.calvotro.common.providers.AndroidAppInfo;
import com.calvotro.common.updater.UpdaterUtils;
import com.calvotro.common2.LogConfig;
import com.calvotro.engine.EngineMerchantImpl;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

class PushRunner implements WebSocketConnection.Listener, Runnable {
  private static final long CONNECTION_TIMEOUT = 5*60*1000;
  public static final String ENGINE_PACKAGE_NAME = "com.calvotro.engine";
  private static final String PUSH_SERVICE_CONNECTING = "push.service.connecting";
  private static final String PUSH_SERVICE_CONNECTED = "push.service.connected";
  private static final String PUSH_SERVICE_DISCONNECTED = "push.service.disconnected";
  /**
   * Close code checked in onDisconnect(); on a match the thread pauses 30 to 60 seconds before the
   * loop goes on.
   */
  private static final int SERVER_MAINTENANCE = 1001;

  private final ConnectivityManager connectivityManager;
  private final Context context;
  private final WebSocketConnection connection;
  private final EngineMerchantImpl merchant;
  /**
   * Wall-clock time of the last text message or ping; it stays 0 until the first one arrives, and
   * connected() treats that as stale.
   */
  private long lastEventTimestamp;

  private final Counters counters;

  PushRunner(Context context, EngineMerchantImpl merchant) {
    this.context = context;
    this.merchant = merchant;
    this.connection = new WebSocketConnection(context, merchant, this);
    this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.counters = Counters.instance(context);
  }

  private TimerTask timeoutTask;
  private final Timer connectionTimeoutTracker = new Timer("PushTimeoutTimer", true);

  /**
   * Restarts the idle countdown, called on connect and on each message or ping: the old task is
   * cancelled and purged from the timer queue, and the new one closes the raw socket after
   * CONNECTION_TIMEOUT (300000 ms), which is how a silent connection gets torn down.
   */
  private void resetTimeoutTask() {
    if (timeoutTask != null) {
      timeoutTask.cancel();
    }
    connectionTimeoutTracker.purge();
    timeoutTask = new TimerTask() {
      @Override
      public void run() {
        if (connection.socket != null) {
          try {
            connection.socket.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    };
    connectionTimeoutTracker.schedule(timeoutTask, CONNECTION_TIMEOUT);
  }

  private static final Random RANDOM = new Random();
  /** True from the start request (a runner waiting for a thread is not replaced by a second one) until stop(). */
  private volatile boolean running = true;
  /**
   * Set by onDisconnect() so the EOFException after a close counts as a normal end, not an error;
   * cleared before each new connect.
   */
  private boolean isClosing = false;
  @Override
  public void run() {
    while (running) {
      long start = SystemClock.elapsedRealtime();
      // Minimum cycle length, 1000 to 2999 ms, because nextInt(2000) yields 0 to 1999.
      long disconnect = 1000 + RANDOM.nextInt(2000);
      try {
        if (!isConnected()) {
          ALog.w(this, "network is disconnected");
          broadcastPushStatus(false);
          doBackoff(null);
        } else {
          isClosing = false;
          ALog.i(this, "Connecting ...");
          counters.increment(PUSH_SERVICE_CONNECTING);
          connection.connect();
          ALog.i(this, "Connect returned");
        }
      } catch (TimeoutException ex) {
        ALog.e(this, ex, "Timeout during connection");
      }
      catch (EOFException ex) {
        // An EOF after onDisconnect() is the expected end of a session, so the next attempt starts
        // with fresh backoff and no wait.
        if(isClosing) {
          ALog.e(this, ex, "Disconnecting from push");
          resetBackoff();
        }
        else {
          ALog.e(this, ex, "Server closed server socket before sending close.");
          onError(ex);
          doBackoff(ex);
        }
      }
      catch (Exception ex) {
        ALog.e(this, ex, "Something went wrong when connecting to PushServer");
        onError(ex);
        doBackoff(ex);
      }
      counters.increment(PUSH_SERVICE_DISCONNECTED);
      if (timeoutTask != null) timeoutTask.cancel();
      long end = SystemClock.elapsedRealtime();
      long dTime = end - start;
      // Example: disconnect = 2500 and the cycle took 400 ms, so the thread waits 2100 ms; a cycle
      // of 2500 ms or more goes straight on. Backoff time spent in the cycle counts toward dTime.
      if(dTime < disconnect) {
        long sleepytime = disconnect - dTime;
        ALog.i(this, "Quick disconnect, sleeping for %dms", sleepytime);
        try {
          // Can be woken early by connected(). An interrupt just starts the next cycle. The monitor
          // is held only while waiting, so connected() and stop() reach a runner whose socket is up.
          synchronized (this) {
            this.wait(sleepytime);
          }
        } catch (InterruptedException e) {} // just continue...
      }
    }
    running = false;
  }

  /**
   * Ends the current session but leaves running set, so the loop counts a disconnect and starts
   * another cycle.
   */
  public void disconnect() {
    connection.close();
	counters.increment(PUSH_SERVICE_DISCONNECTED);
    try {
      if (connection.socket != null) {
        connection.socket.close();
      }
    } catch (IOException e) {
      ALog.e(this, e, "error occurred when disconnecting web socket");
    }
  }

  private boolean isConnected() {
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  /**
   * -1 means no backoff since the last reset; BackoffParams.next() derives each delay from the
   * previous one.
   */
  private long backoff = -1;
  private int mRetryCount = 0;

  /**
   * Uses the 503 parameter set when the server answered HTTP status 503, else the default set.
   * wait() needs the monitor and releases it while waiting, so connected() or stop() can end the
   * delay through notifyAll().
   */
  private synchronized void doBackoff(Exception ex) {
    if(ex instanceof PushStatusException && ((PushStatusException)ex).actual == 503) {
      backoff = BackoffParams.BACKOFF_PARAMS_503.next(backoff);
    }
    else {
      backoff = BackoffParams.BACKOFF_PARAMS_DEFAULT.next(backoff);
    }

    mRetryCount++;
    ALog.w(this, "Backing off for: %dms. Retry count: %d", backoff, mRetryCount);
    try {
      this.wait(backoff);
    }
    catch(InterruptedException e) {
      ALog.e(this, ex, "backoff wait was interrupted");
    }
  }

  private synchronized void resetBackoff() {
    backoff = -1;
    mRetryCount = 0;
  }

  /**
   * Runs when the service reports connectivity: clears the backoff and wakes any wait in run(),
   * doBackoff() or onDisconnect().
   */
  synchronized void connected() {
    resetBackoff();
    this.notifyAll();

    // Close the connection if no message or ping has arrived within the timeout.
    long interval = System.currentTimeMillis() - lastEventTimestamp;
    // Because lastEventTimestamp is 0 until the first message or ping, a runner that has received
    // nothing yet is also closed here.
    if (interval > CONNECTION_TIMEOUT) {
      connection.close();
    }
  }

  boolean isRunning() {
    return running;
  }

  /**
   * Clears the flag, closes the current connection and wakes a waiting loop, which then leaves.
   */
  synchronized void stop() {
    running = false;
    connection.close();
    this.notifyAll();
  }

  private long lastId = -1;

  /**
   * A null appId sends the push to the engine package. An appId that matches no installed app
   * drops the message. An appId that maps to another package gives two broadcasts: a plain one to
   * that package and an interceptable one to the engine.
   */
  private void sendAppNotification(final PushMessage message) {
    ALog.d(this, "Processing app notification.");
    String packageName = ENGINE_PACKAGE_NAME; // default to the engine
    if (message.appId != null) {
      packageName = lookupPackageName(message.appId);
      if (packageName == null) {
        if (LogConfig.DEBUG) {
          counters.increment("push.messages.count.unknown." + message.appId);
          ALog.w(this, "Unable to look up app with uuid %s.  Not sending notification.", message.appId);
        }

        return;
      }
    }

    counters.increment("push.messages.count." + packageName);
    sendAppNotification(packageName, message.event, message.data);

    // we always send the engine notification for a push as well
    if(!packageName.equals(ENGINE_PACKAGE_NAME)) {
      sendAppNotification(ENGINE_PACKAGE_NAME, message.event, message.data, true);
    }
  }

  private void sendAppNotification(String packageName, String appEvent, String data) {
    sendAppNotification(packageName, appEvent, data, false);
  }

  private void sendAppNotification(String packageName, String appEvent, String data, boolean interceptable) {
    // send the notification intent
    Intent intent = new Intent("com.calvotro.sdk.app.intent.action.APP_NOTIFICATION");
    if(interceptable) {
      intent.putExtra("com.calvotro.intent.action.PUSH_INTERCEPT", true);
    }
    intent.putExtra("appEvent", appEvent);
    intent.putExtra("payload", data);
    intent.setPackage(packageName);
    ALog.d(this, "Sending %s to %s", intent, packageName);
    context.sendBroadcast(intent);
  }

  /**
   * Linear scan over app info from the provider: the first uuid match wins, and null means no
   * match.
   */
  private String lookupPackageName(String appUUID) {
    String packageName = null;

    ContentResolver resolver = context.getContentResolver();
    for (AndroidAppInfo appInfo : UpdaterUtils.getAppsInfo(resolver, null, null)) {
      if (appUUID.equals(appInfo.uuid)) {
        packageName = appInfo.packageName;
        break;
      }
    }

    return packageName;
  }

  // WebsocketConnection.Listener callbacks

  @Override
  public void onConnect() {
    ALog.d(this, "Web socket connection established to server");
    counters.increment(PUSH_SERVICE_CONNECTED);
    broadcastPushStatus(true);
    resetBackoff();
    resetTimeoutTask();
  }

  @Override
  public void onMessage(String message) {
    PLog.log("received push event string msg '%s'", message);
    lastEventTimestamp = System.currentTimeMillis();
    ALog.d(this, "Got push message: %s", message);
    broadcastPushStatus(true);
    PushMessage pushMessage = PushMessage.fromJsonString(message);

    if (pushMessage.event == null) {
      ALog.d(this, "No event specified");
    }

    // Acks before the ordering check, so a stale message is still acked. Example: id "42" and
    // event "sync" give {"id": 42, "event": "sync"}, id alone gives {"id": 42}, and event alone
    // gives {"event": "sync"}. The id is written without quotes.
    if (pushMessage.id != null || pushMessage.event != null) {
      // ACK == "{\"id\": "+pushMessage.id+", \"event\": \""+pushMessage.event+"\"}"
      // if id is null, then omit "\"id\": "+id
      // if event is null, then omit ", \"event\": \""+pushMessage.event+"\""
      String id = pushMessage.id;
      String event = pushMessage.event;

      StringBuilder ackMessage = new StringBuilder("{");
      if (id != null) {
        ackMessage.append("\"id\": ").append(id);
      }
      if (event != null) {
        if (id != null) ackMessage.append(", ");
        ackMessage.append("\"event\": \"").append(event).append("\"");
      }

      ackMessage.append("}");
      connection.send(ackMessage.toString());
    }

    // ignore if we already processed a later push event
    if (pushMessage.id != null) {
      try {
        long id = Long.parseLong(pushMessage.id);
        // Only strictly lower ids are dropped, so an equal id is delivered again. A non-numeric id
        // leaves lastId unchanged and the message is delivered.
        if (lastId > id) {
          return;
        }
        lastId = id;
      } catch (NumberFormatException ignored) {
        ignored.printStackTrace();
      }
    }
    sendAppNotification(pushMessage);
    resetTimeoutTask();
  }

  @Override
  public void onMessage(byte[] message) {
    // Binary frames are not delivered but still reset the idle timer; they do not update
    // lastEventTimestamp.
    ALog.d(this, "Byte array messages are not supported");
    broadcastPushStatus(true);
    resetTimeoutTask();
  }

  @Override
  public void onPing(byte[] ping) {
    lastEventTimestamp = System.currentTimeMillis();
    resetTimeoutTask();
  }

  @Override
  public synchronized void onDisconnect(int code, String reason) {
    // Synchronized because the maintenance pause waits on this monitor, which stop() or
    // connected() can end early.
    ALog.d(this, "Client disconnected with code: %s and reason: %s", code, reason);
    broadcastPushStatus(false);
    connection.close();
    isClosing = true;
    if (timeoutTask != null) {
      timeoutTask.cancel();
    }

    if (code == SERVER_MAINTENANCE) {
      try {
        // Uniform in 30000 to just under 60000 ms.
        long wait = (long)(Math.random() * 30 * 1000) + 30000;
        ALog.i(this, "Server maintenance, sleeping for: %dms", wait);
        this.wait(wait);
      } catch (InterruptedException ignored) {}
    }
  }

  @Override
  public void onError(Exception ex) {
    // The four listed network failures return quietly and leave recovery to the run loop;
    // SocketException and any other exception also publish a disconnected status.
    if (ex instanceof SocketException) {
      ALog.d(this, "Failed to write to closed socket");
    }
    else if (ex instanceof UnknownHostException || ex instanceof EOFException ||
        ex instanceof SSLException || ex instanceof SocketTimeoutException) {
      // ignore these, the runner retries via backoff
      return;
    }
    else {
      ALog.e(this, "Unknown exception in push %s",ex.toString());
    }

    broadcastPushStatus(false);
  }

  /**
   * Sticky, so a receiver registered later still gets the last status.
   */
  private void broadcastPushStatus(boolean b) {
    Intent intent = new Intent("com.calvotro.common.intent.action.PUSH_STATUS");
    intent.putExtra("com.calvotro.common.intent.extra.PUSH_CONNECTED", b);
    context.sendStickyBroadcast(intent);
  }
}
