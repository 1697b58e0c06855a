package com.calvotro.engine.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.calvotro.common2.crash.DataMap;
import com.calvotro.common2.crash.Reporter;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.R;
import com.calvotro.stubs.server.MerchantServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Crash reports: the reporter and its screen, CrashService and its send queue, SimilarityProvider, the crash configs. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashReportsTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  private Account activate() {
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\"}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"email\":\"o@shop.test\",\"isOwner\":true,"
        + "\"role\":\"ADMIN\",\"roles\":[{\"id\":\"R1\"}]}");
    engine.server.addActivationCode("1234", "M1");
    Bundle result = engine.activate("1234");
    engine.android.play();
    return new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
  }

  /** The device's crash directory ends with the test's process (the rule ends the send queue's worker). */
  @After
  public void processEnds() throws Exception {
    if (Reporter.CRASH_DIR.exists()) {
      try (Stream<java.nio.file.Path> files = Files.walk(Reporter.CRASH_DIR.toPath())) {
        files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
      }
    }
  }

  /** The reports the server got, their bodies read as the data map the device sent. */
  private List<DataMap> reports() {
    List<DataMap> reports = new ArrayList<>();
    for (MerchantServer.Received received : engine.server.received()) {
      if ("POST".equals(received.method) && received.path.startsWith("/v2/internal/rom/reports")) {
        JsonNode report;
        try {
          report = new ObjectMapper().readTree(received.body).get("report");
        } catch (java.io.IOException e) {
          throw new IllegalStateException(e);
        }
        DataMap data = new DataMap(report.get("body").asText());
        data.put("report.merchantId", report.get("merchantId").asText());
        data.put("report.body", report.get("body").asText());
        reports.add(data);
      }
    }
    return reports;
  }

  /** The report files still on the device (waiting or being sent). */
  private List<String> files() {
    List<String> names = new ArrayList<>();
    try (Stream<java.nio.file.Path> files = Files.walk(Reporter.CRASH_DIR.toPath())) {
      files.filter(Files::isRegularFile).forEach(f -> names.add(Reporter.CRASH_DIR.toPath().relativize(f).toString()));
    } catch (java.io.IOException e) {
      return names;
    }
    return names;
  }

  /** Another app's crash, handed to the engine as its Reporter's data map. */
  private void reportCrash(Account account, String trace) {
    DataMap data = new DataMap();
    data.put("PACKAGE_NAME", "com.example.pos");
    data.put("STACK_TRACE", trace);
    engine.app.startService(new Intent("com.calvotro.intent.action.REPORT_CRASH").setPackage("com.calvotro.engine")
        .putExtra("report", data.toString()).putExtra("account", account));
    engine.android.runStartedServices();
  }

  private static String trace(int line) {
    return "java.lang.IllegalStateException: till closed\n\tat com.example.pos.Till.open(Till.java:" + line + ")\n"
        + "\tat com.example.pos.Main.onClick(Main.java:42)\n";
  }

  @Test
  public void crashTestScreenReportsAndTheEngineSendsIt() {
    activate();
    CrashTestActivity screen = Robolectric.buildActivity(CrashTestActivity.class).setup().get();
    ((EditText) screen.findViewById(R.id.message_edit)).setText("boom at the till");
    screen.findViewById(R.id.crash_button).performClick();
    engine.android.await(() -> "Crash reported.".equals(ShadowToast.getTextOfLatestToast()));
    engine.android.play();
    engine.android.await(() -> reports().size() == 1 && files().isEmpty());

    DataMap report = reports().get(0);
    assertEquals("M1", report.get("report.merchantId"));
    assertEquals("M1", report.get("MERCHANT_ID"));
    assertEquals("boom at the till", report.get("MESSAGE"));
    assertEquals("java.lang.Exception", report.get("EXCEPTION"));
    assertTrue(report.get("report.body"), report.get("report.body").contains(
        "\nSTACK_TRACE=java.lang.Exception: boom at the till\n\tat com.calvotro.engine.crash.CrashTestActivity"));
    assertEquals("1", report.get("TRACE_COUNT"));
    assertEquals("com.calvotro.engine", report.get("PACKAGE_NAME"));

    // a random exception is another trace: sent as the first of its kind
    screen.findViewById(R.id.crash_random_button).performClick();
    engine.android.await(() -> {
      engine.android.runStartedServices();
      return reports().size() == 2;
    });
    assertEquals("1", reports().get(1).get("TRACE_COUNT"));
    // the screen crashes on purpose
    try {
      screen.findViewById(R.id.crash_dbz_button).performClick();
      fail();
    } catch (ArithmeticException expected) {
    }
    screen.findViewById(R.id.process_button).performClick();
    assertEquals("Processing crashes…", ShadowToast.getTextOfLatestToast());
    engine.android.runStartedServices();
    assertEquals("com.calvotro.intent.action.PROCESS_CRASHES", engine.android.servicesRun.get(engine.android.servicesRun.size() - 1));
  }

  @Test
  public void similarCrashesAreSentAtTheirCountsOrAfterTenQuietMinutes() throws Exception {
    Account account = activate();
    // what the last process left: a report being sent (sent first) and an empty one (dropped)
    File sending = new File(Reporter.CRASH_DIR, "sending");
    sending.mkdirs();
    try (FileWriter out = new FileWriter(new File(sending, "crash-left.data"))) {
      out.write("MESSAGE=left over\n");
    }
    new File(Reporter.CRASH_DIR, "crash-empty.data").createNewFile();
    // an app's empty report is not stored, but what waits is processed
    engine.app.startService(new Intent("com.calvotro.intent.action.REPORT_CRASH").setPackage("com.calvotro.engine")
        .putExtra("report", "").putExtra("account", account));
    engine.android.runStartedServices();
    engine.android.await(() -> reports().size() == 1 && files().isEmpty());
    assertEquals("left over", reports().get(0).get("MESSAGE"));

    // similar traces: the 1st, 2nd and 3rd are sent, the 4th is dropped with its file
    for (int line = 1; line <= 4; line++) {
      reportCrash(account, trace(line));
    }
    engine.android.await(() -> reports().size() == 4 && files().isEmpty());
    List<String> counts = new ArrayList<>();
    for (DataMap report : reports().subList(1, 4)) {
      counts.add(report.get("TRACE_COUNT"));
    }
    assertEquals("[1, 2, 3]", counts.toString());
    // after ten quiet minutes the group is sent again; another trace is a group of its own
    ContentValues slept = new ContentValues();
    slept.put("time", System.currentTimeMillis() - 11 * 60 * 1000);
    engine.app.getContentResolver().update(Uri.parse("content://com.calvotro.similarity/similarity"), slept, null, null);
    reportCrash(account, trace(5));
    reportCrash(account, "java.lang.NullPointerException\n\tat com.example.pos.Printer.print(Printer.java:3)\n");
    engine.android.await(() -> reports().size() == 6);
    assertEquals("5", reports().get(4).get("TRACE_COUNT"));
    assertEquals("1", reports().get(5).get("TRACE_COUNT"));
    // a report without a trace is always sent
    Reporter.getInstance(engine.app).report("paper low");
    engine.android.runStartedServices();
    engine.android.await(() -> reports().size() == 7 && files().isEmpty());
    assertEquals("paper low", reports().get(6).get("MESSAGE"));
    assertNull(reports().get(6).get("TRACE_COUNT"));
  }

  @Test
  public void similarityProviderCountsNearDuplicates() {
    // the helpers find the provider at the authority the manifest gives it
    Uri uri = Uri.parse("content://com.calvotro.similarity/similarity");
    String a = "abcdefghijklmnopqrst";
    assertEquals(1, SimilarityProvider.insert(engine.app, "t", a, 0.9).count);
    ContentValues earlier = new ContentValues();
    earlier.put("time", 1000L);
    engine.app.getContentResolver().update(uri, earlier, null, null);
    // one edit in twenty is similar (0.95): counted with it, which was last seen earlier
    SimilarityProvider.Insert second = SimilarityProvider.insert(engine.app, "t", "abcdefghijklmnopqrsX", 0.9);
    assertEquals(2, second.count);
    assertEquals(1000L, second.time);
    // three in twenty (0.85) is not; the same string of another type is counted apart
    assertEquals(1, SimilarityProvider.insert(engine.app, "t", "abcdefghijklmnopqXYZ", 0.9).count);
    assertEquals(1, SimilarityProvider.insert(engine.app, "u", a, 0.9).count);
    assertEquals(2, SimilarityProvider.getCount(engine.app, "t", a, 0.9));
    assertEquals(0, SimilarityProvider.getCount(engine.app, "t", "zzz", 0.9));
    assertEquals(3, SimilarityProvider.getCount(engine.app, uri));

    // groups last seen over an hour ago are trimmed, of the type asked for
    ContentValues old = new ContentValues();
    old.put("time", System.currentTimeMillis() - 61 * 60 * 1000);
    engine.app.getContentResolver().update(uri, old, "string=?", new String[] { a });
    SimilarityProvider.trim(engine.app, "t", 60 * 60 * 1000);
    List<String> left = new ArrayList<>();
    try (Cursor rows = engine.app.getContentResolver().query(uri, null, null, null, "_id")) {
      while (rows.moveToNext()) {
        left.add(rows.getString(rows.getColumnIndexOrThrow("type")) + " " + rows.getString(rows.getColumnIndexOrThrow("string")));
      }
    }
    assertEquals("[t abcdefghijklmnopqXYZ, u abcdefghijklmnopqrst]", left.toString());
    // a row without its type is refused, and nothing is inserted at a row's URI
    ContentValues untyped = new ContentValues();
    untyped.put("string", a);
    untyped.put("count", 1);
    untyped.put("time", 0L);
    try {
      engine.app.getContentResolver().insert(uri, untyped);
      fail();
    } catch (android.database.SQLException expected) {
    }
    untyped.put("type", "t");
    try {
      engine.app.getContentResolver().insert(Uri.withAppendedPath(uri, "1"), untyped);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void bootHandsTheCrashConfigsToThePlatform() throws Exception {
    ShadowBuild.setDevice("bayleaf");
    engine.android.boot();
    String asset;
    try (java.io.InputStream in = engine.app.getAssets().open("crash_configs.json")) {
      asset = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    assertEquals(asset, engine.platform.crashConfigs);
  }
}
