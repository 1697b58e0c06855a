package com.calvotro.engine.push;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.IBinder;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.message.PushMessage;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common.providers.AndroidAppInfo;
import com.calvotro.common.updater.UpdaterUtils;
import com.calvotro.common2.LogConfig;
import com.calvotro.engine.DeviceService;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class RxPushService extends Service {

  /**
   * Caps both the exponential delay and the steady reconnect interval.
   */
  private static final int MAX_BACKOFF_TIME_SECONDS = 5 * 60; // reconnect every 5 mins
  /**
   * floor(log2(300)) = 8, so retries 1 to 8 back off exponentially and later ones use the capped
   * interval.
   */
  private static final int MAX_EXPONENTIAL_BACK_OFF_COUNT = (int) (Math.log(MAX_BACKOFF_TIME_SECONDS) / Math.log(2));
  private static final int MAX_JITTER = MAX_BACKOFF_TIME_SECONDS;
  private static final int LOCAL_SERVER_PORT = 9000;
  private static final int LOCAL_PUSH_SERVER_PORT = 8011;
  private static final String ENGINE_PACKAGE_NAME = "com.calvotro.engine";
  private static final String PUSH_PATH = "/push";

  private static final String PUSH_SERVICE_CONNECTED = "push.service.connected";
  private static final String PUSH_SERVICE_DISCONNECTED = "push.service.disconnected";
  private static final String PUSH_SERVICE_CONNECTING = "push.service.connecting";

  private CompositeDisposable mConnectDisposable;
  private Counters mMetricCounter;
  private AtomicBoolean mActive;
  /**
   * Starts below any non-negative id, so the first numeric id is always accepted.
   */
  private long mLastId = -1;

  private Random mRandomJitterGenerator = new Random(System.currentTimeMillis());

  @Override
  public void onCreate() {
    super.onCreate();
    mConnectDisposable = new CompositeDisposable();
    mMetricCounter = Counters.instance(this);
    mActive = new AtomicBoolean();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    ALog.i(this, "stopping push service");
    disconnect();
    mMetricCounter = null;
    mActive = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    ALog.i(this, "starting push service");
    connect();
    // If the process is killed the service is not restarted, and a new start command is needed to
    // reconnect.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Initiate a connection to the push server
   */
  private void connect() {
    // Only the first start opens a socket; repeated start commands while active do nothing.
    if (mActive.compareAndSet(false, true)) {
      try {

        mMetricCounter.increment(PUSH_SERVICE_CONNECTING);

        // Retrieve connection details from the device
        URL pushUrl = new URL(DeviceService.getDeviceService(this).buildUrl(PUSH_PATH));
        // Uses the scheme's standard port when the URL omits one, so the local-port check below
        // still applies.
        int port = pushUrl.getPort() != -1 ? pushUrl.getPort() : pushUrl.getProtocol().equals("https") ? 443 : 80;
        // Only the port changes; protocol, host and path are kept.
        if (port == LOCAL_SERVER_PORT) {
          // Remap the local server port to the local push server port
          pushUrl = new URL(pushUrl.getProtocol(), pushUrl.getHost(), LOCAL_PUSH_SERVER_PORT, pushUrl.getFile());
        }

        ALog.i(this, "trying to open web socket connection");

        // Connect to push service and subscribe to push messages
        Disposable d = RxWebSocket.connect(DeviceService.getDeviceService(getApplicationContext())
                    .okHttpClient()
                    .newBuilder()
                    .pingInterval(5, TimeUnit.MINUTES)
                    .build(), pushUrl.toString())
            .subscribeOn(Schedulers.io())
            .doOnError(error -> {
              // Runs on every failure before retryWhen, so receivers see a disconnected status
              // during each backoff wait.
              ALog.i(this, error, "error occurred " + error.getMessage());
              sendStatusBroadcast(false);
            })
            .retryWhen(error -> retryOnError(error))
            .subscribe(event -> onPushEvent(event), (e) -> onError(e));

        // Held so disconnect can dispose it, which closes the socket through RxWebSocket's
        // cancellable.
        mConnectDisposable.add(d);

      } catch (MalformedURLException e) {
        ALog.e(this, e, "url malformed");
        // Clears the flag so a later start command can try again.
        mActive.set(false);
      }
    }
  }

  /**
   * Disconnect from the push server
   */
  private void disconnect() {
    if (mActive.compareAndSet(true, false)) {
      // clear disposes the connection but keeps the container usable for a later connect.
      mConnectDisposable.clear();
      mMetricCounter.increment(PUSH_SERVICE_DISCONNECTED);
    }
  }

  private Observable<?> retryOnError(Observable<Throwable> attempt) {
    // Numbers each failure, starting at 1, so reconnects continue at the capped interval for as
    // long as the service runs.
    AtomicInteger retries = new AtomicInteger();
    return attempt.map(throwable -> retries.incrementAndGet())
        .flatMap(retryCount -> {

          // Log that we're attempting a retry
          mMetricCounter.increment(PUSH_SERVICE_CONNECTING);

          // The retryCount will start at 1 so check if it should use exponential back off or a jittered
          // interval based on the max back off time to retry.
          int seconds;
          // Retries past 8 wait 300 to 599 seconds.
          if (retryCount <= MAX_EXPONENTIAL_BACK_OFF_COUNT) {
            // Use exponential backoff to determine when to try next
            seconds = (int) Math.pow(2, retryCount);
            // Jitter is in [0, seconds), e.g. retry 3 waits 8 to 15 seconds and retry 8 waits 256
            // to 511.
            seconds = seconds + mRandomJitterGenerator.nextInt(seconds);
          } else {
            // Attempt reconnect every max back off time plus a random set of seconds
            // for each client
            seconds = MAX_BACKOFF_TIME_SECONDS + mRandomJitterGenerator.nextInt(MAX_JITTER);
          }

          ALog.i(RxPushService.this, "retrying socket connection in %d seconds. " + "Retry count: %d ", seconds, retryCount);

          return Observable.timer(seconds, TimeUnit.SECONDS);
        });
  }

  /**
   * Handles the PushEvents coming from the server.
   */
  private void onPushEvent(final PushEvent event) {
    // Status codes follow SocketEvent: 0 open, 1 text, 4 closed. Byte messages (2) and closing (3)
    // are ignored.
    switch (event.getStatus()) {

      case 0: // open
        ALog.i(RxPushService.this, "push service connected");
        mMetricCounter.increment(PUSH_SERVICE_CONNECTED);
        sendStatusBroadcast(true);
        break;

      case 1: // string message
        sendMessageBroadcast(event);
        break;

      case 4: // closed
        sendStatusBroadcast(false);
        break;
    }
  }

  private void onError(Throwable e) {
     // Reached only if the retry handler itself signals an error; the service then stops, and
     // onDestroy disposes the connection.
     ALog.e(RxPushService.this, e.getCause(), e.getMessage() + ". not trying to open web socket connection anymore");
    stopSelf();
  }

  /**
   * Simplified broadcast to display connection state.
   */
  private void sendStatusBroadcast(boolean connected) {
    Intent intent = new Intent("com.calvotro.common.intent.action.PUSH_STATUS");
    intent.putExtra("com.calvotro.common.intent.extra.PUSH_CONNECTED", connected);
    // Sticky, so receivers registered later still get the last known state.
    sendStickyBroadcast(intent);
  }

  /**
   * Processes push string events and sends the resulting message to the system.
   */
  private void sendMessageBroadcast(PushEvent<String> event) {

    // Parse the result of the push messages, acknowledge receipt of the message if needed,
    // and get the app data to send out to the system
    PushMessage message = PushMessage.fromJsonString(event.getData());
    String messageId = message.id;
    String messageEvent = message.event;

    if (messageEvent == null) {
      ALog.d(RxPushService.this, "No event specified");
    }

    // Acknowledge receipt of the message
    if (messageId != null || messageEvent != null) {
      try {

        JSONObject obj = new JSONObject();
        obj.put("id", message.id);
        obj.put("event", message.event);
        event.reply(obj.toString());

      } catch (JSONException e) {
        ALog.e(RxPushService.this, e.getCause(), e.getMessage());
      }
    }

    // Some message ids may be older than the last seen
    if (messageId != null) {
      try {
        long nextId = Long.parseLong(messageId);
        // An id older than the last seen is acknowledged but not delivered, while equal ids pass.
        // With mLastId 10, id 7 is dropped and id 10 is delivered. Non-numeric ids are logged and
        // still delivered, leaving mLastId unchanged.
        if (mLastId > nextId) {
          return;
        }
        mLastId = nextId;
      } catch (NumberFormatException e) {
        ALog.e(RxPushService.this, e.getCause(), e.getMessage());
      }
    }


    // The intended event and data for app push messages
    String data = message.data;
    String appId = message.appId;
    Intent intent = new Intent("com.calvotro.sdk.app.intent.action.APP_NOTIFICATION");
    intent.putExtra("appEvent", messageEvent);
    intent.putExtra("payload", data);

    if (appId != null) {
      // Use a provider to query if the app exists on the device. If it does, send the intent to the engine process
      // and the app process

      ContentResolver resolver = getContentResolver();

      String packageName = null;
      // The first app whose uuid matches appId wins.
      for (AndroidAppInfo app : UpdaterUtils.getAppsInfo(resolver, null, null)) {
        if (app.uuid.equals(appId)) {
          packageName = app.packageName;
          break;
        }
      }

      if (packageName != null) {
        mMetricCounter.increment("push.messages.count." + packageName);
        ALog.d(RxPushService.this, "Sending %s to %s", intent, packageName);
        intent.setPackage(packageName);

        sendBroadcast(intent);

        /*
         * Also send it to the engine process, marked as intercepted, if it isn't already
         * going to be sent there.
         */
        if (!packageName.equals(ENGINE_PACKAGE_NAME)) {
          // The same intent is reused after the first send, so only the engine copy carries the
          // intercept extra.
          intent.setPackage(ENGINE_PACKAGE_NAME);
          intent.putExtra("com.calvotro.intent.action.PUSH_INTERCEPT", true);
          sendBroadcast(intent);
        }

      } else {
        // Only track unknown apps in debug builds.
        if (LogConfig.DEBUG) {
          mMetricCounter.increment("push.messages.count.unknown." + appId);
          ALog.w(RxPushService.this, "Unable to look up app with uuid %s.  Not sending notification.", appId);
        }
      }

    } else {

      // Make sure the system always gets the system events
      ALog.d(RxPushService.this, "Sending %s to %s", intent, ENGINE_PACKAGE_NAME);
      mMetricCounter.increment("push.messages.count." + ENGINE_PACKAGE_NAME);
      // Messages without an appId go only to the engine package.
      intent.setPackage(ENGINE_PACKAGE_NAME);
      sendBroadcast(intent);
    }
  }
}
