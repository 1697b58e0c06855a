package com.calvotro.taskqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.services.SendRecoveryLogsService;
import com.calvotro.http.BaseCloverRequest.Method;
import com.calvotro.stubs.server.MerchantServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The taskqueue library: the queues the manifest names, what they send, and the recovery logs. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TaskQueueLibraryTest {

  private static final String QUEUE = "recovery-logs-tasks";

  @Rule
  public final EngineRule engine = new EngineRule();
  @Rule
  public final TemporaryFolder device = new TemporaryFolder();

  private final List<String> results = new CopyOnWriteArrayList<>();

  @Test
  public void recoveryLogsAreZippedAndUploaded() throws Exception {
    File recovery = new File(device.getRoot(), "cache/recovery");
    assertTrue(recovery.mkdirs());
    Files.write(new File(recovery, "last_log").toPath(), "recovery log".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(recovery, "last_install").toPath(), "1".getBytes(StandardCharsets.UTF_8));
    engine.platform.root = device.getRoot();
    listen();

    engine.app.startService(new Intent(engine.app, SendRecoveryLogsService.class));
    engine.android.runStartedServices();
    MerchantServer.Received upload = engine.android.await(() -> received("POST /v3/internal/recovery_logs"));
    assertTrue(upload.headers.get("Content-Type"), upload.headers.get("Content-Type").startsWith("multipart/form-data"));
    assertTrue(upload.body.contains("name=\"file\""));
    assertTrue(upload.body.contains("last_log") && upload.body.contains("last_install"));
    engine.android.await(() -> results.contains("/v3/internal/recovery_logs SUCCEEDED"));
  }

  @Test
  public void queueSendsItsTasksAndKeepsThoseTheServerCouldNotTake() throws Exception {
    listen();
    // the queue the manifest names runs from the start: a task is sent when it is inserted
    TaskQueue.getInstance(engine.app, QUEUE).insert(new Task.Builder().uri("/v3/internal/notes").method(Method.POST)
        .postData("{\"note\":\"hi\"}").build());
    engine.android.await(() -> results.contains("/v3/internal/notes SUCCEEDED"));
    assertEquals("hi", engine.server.store().list("/v3/internal/notes").get(0).get("note").asText());

    // while the server is down the task waits (FAILED, to be retried); it goes once the queue runs again
    engine.server.unavailable(0);
    TaskQueue.getInstance(engine.app, QUEUE).insert(new Task.Builder().uri("/v3/internal/notes").method(Method.PUT)
        .postData("{\"note\":\"again\"}").build());
    engine.android.await(() -> states.contains("/v3/internal/notes FAILED"));
    engine.server.unavailable(-1);
    engine.android.boot();
    engine.android.await(() -> results.size() == 2);

    // a task that no request can send (an absolute URL of another server) is given up
    TaskQueue.getInstance(engine.app, QUEUE).insert(new Task.Builder().uri("ftp://elsewhere/notes").method(Method.GET).build());
    engine.android.await(() -> states.contains("ftp://elsewhere/notes ABANDONED"));
  }

  private final List<String> states = new CopyOnWriteArrayList<>();

  /**
   * The queue's requests go out through the platform's client (http.DeviceClient), which takes the
   * device's client certificate from the platform's key store, where a provisioned device has it;
   * then listens to the queue.
   */
  private void listen() throws Exception {
    String deviceId = DeviceService.getDeviceService(engine.app).getDeviceId();
    engine.keystore.provision("device_auth", engine.server.deviceCertificate(deviceId), deviceId.toCharArray());
    TaskQueue.getInstance(engine.app, QUEUE).setListener(new TaskQueueListener() {
      @Override
      public void onTaskStateChange(String queue, Task task) {
        states.add(task.uri + " " + task.state);
      }

      @Override
      public void onTaskResult(String queue, Task task, String result) {
        results.add(task.uri + " " + task.state);
      }

      @Override
      public void onQueueUnprocessedCount(String queue, int unprocessed) {
      }
    });
  }

  private MerchantServer.Received received(String request) {
    for (MerchantServer.Received received : engine.server.received()) {
      if ((received.method + " " + received.path).equals(request)) {
        return received;
      }
    }
    return null;
  }
}
