/*
 * Checks that new system DropBox entries are posted to the stub server as reports under
 * /v2/internal/rom/reports. add() writes an entry one second after the previous one and returns
 * its time. entryAdded() broadcasts the entry-added intent and lets Android run, which is what
 * sets off a pass. reports() returns each posted body, asserting it is for M1. The tests cover the
 * format for each tag, entries that were already sent, retries 15 minutes later after a refusal or
 * while there is no merchant, repeated crashes, and a filter for one product.
 */
package com.calvotro.engine.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.DropBoxManager;

import com.calvotro.engine.EngineRule;
import com.calvotro.settings.CloverSettings;
import com.calvotro.stubs.server.MerchantServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** DropBox reports: new system DropBox entries sent as crash and ANR reports. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DropBoxReportsTest {

  /**
   * The same crash text is reused, so repeated adds in the second test count as the same crash.
   */
  private static final String CRASH = "Process: com.example.pos\nFlags: 0x38c83e44\nPackage: com.example.pos v42 (4.2)\n"
      + "Build: robolectric\n\njava.lang.IllegalStateException: till closed\n\tat com.example.pos.Till.open(Till.java:12)\n"
      + "\tat com.example.pos.Main.onClick(Main.java:42)\n";
  private static final String ANR = "Process: com.example.pos\nPackage: com.example.pos v42 (4.2)\n"
      + "Activity: com.example.pos/.Main\nSubject: Input dispatching timed out\nBuild: robolectric\n\n----- pid 42 -----\n";
  private static final String TOMBSTONE = "Build: robolectric\n\n*** *** *** *** ***\n"
      + "pid: 42, tid: 42, name: pos  >>> com.example.pos <<<\nsignal 11 (SIGSEGV)\nbacktrace:\n"
      + "    #00 pc 00001234  /system/lib/libc.so\n    #01 pc 00005678  /data/app/libpos.so\n\n";

  @Rule
  public final EngineRule engine = new EngineRule();

  private void activate() {
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\"}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"email\":\"o@shop.test\",\"isOwner\":true,"
        + "\"role\":\"ADMIN\",\"roles\":[{\"id\":\"R1\"}]}");
    engine.server.addActivationCode("1234", "M1");
    engine.activate("1234");
    engine.android.play();
  }

  /** A process of the device leaves an entry in DropBox, a second after the last one; returns its time. */
  private long add(String tag, String text) {
    // Moving the clock one second gives each entry a distinct, later time, so lastTime returns
    // this entry's time.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    engine.app.getSystemService(DropBoxManager.class).addText(tag, text);
    return lastTime(tag);
  }

  private long lastTime(String tag) {
    DropBoxManager dropBox = engine.app.getSystemService(DropBoxManager.class);
    long time = 0;
    // getNextEntry returns the first entry strictly after the given time. Walking from 0 until it
    // returns null leaves time at the newest entry of the tag, or 0 if there is none. Each entry
    // is closed as it is passed.
    for (DropBoxManager.Entry entry = dropBox.getNextEntry(tag, 0); entry != null; entry = dropBox.getNextEntry(tag, time)) {
      time = entry.getTimeMillis();
      entry.close();
    }
    return time;
  }

  /** Android tells of the new entry. */
  private void entryAdded(String tag, long time) {
    engine.app.sendBroadcast(new Intent(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED).putExtra("tag", tag).putExtra("time", time));
    engine.android.play();
  }

  private List<String> reports() {
    List<String> bodies = new ArrayList<>();
    for (MerchantServer.Received received : engine.server.received()) {
      if ("POST".equals(received.method) && received.path.startsWith("/v2/internal/rom/reports")) {
        try {
          JsonNode report = new ObjectMapper().readTree(received.body).get("report");
          // Each report is also checked to be for M1 while it is collected.
          assertEquals("M1", report.get("merchantId").asText());
          bodies.add(report.get("body").asText());
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return bodies;
  }

  @Test
  public void newEntriesAreSentAsCrashAnrAndTombstoneReports() {
    activate();
    // the platform knows the merchant
    engine.settings.put(CloverSettings.Merchant.TABLE, "merchant_id", "M1");
    engine.settings.put(CloverSettings.Merchant.TABLE, "merchant_name", "Shop");
    long crash = add("data_app_crash", CRASH);
    long anr = add("data_app_anr", ANR);
    long tombstone = add("SYSTEM_TOMBSTONE", TOMBSTONE);
    // Only the tombstone is broadcast, yet all three entries are reported, so one pass sends every
    // new entry and not only those with the broadcast's tag.
    entryAdded("SYSTEM_TOMBSTONE", tombstone);

    List<String> reports = reports();
    assertEquals(3, reports.size());
    // A report body is "DropBox Tag", then "Event timestamp", then the entry text. The tombstone
    // also gets a Package line taken from its header.
    assertEquals("DropBox Tag: data_app_crash\nEvent timestamp: " + crash + "\n" + CRASH, reports.get(0));
    // the ANR report carries the merchant's header
    assertEquals("### ID: M1\n### NAME: Shop\n\nDropBox Tag: data_app_anr\nEvent timestamp: " + anr + "\n" + ANR, reports.get(1));
    assertEquals("DropBox Tag: SYSTEM_TOMBSTONE\nPackage: com.example.pos \nEvent timestamp: " + tombstone + "\n" + TOMBSTONE,
        reports.get(2));
    // what was sent is not sent again
    entryAdded("data_app_crash", crash);
    // Broadcasting an already sent entry again adds no report.
    assertEquals(3, reports().size());

    // the server down for maintenance: the next entry is refused, and its run comes again a quarter of an hour later
    engine.server.unavailable(60);
    String other = "Process: com.example.kds\nPackage: com.example.kds v7 (0.7)\n\njava.lang.ArithmeticException: / by zero\n"
        + "\tat com.example.kds.Ticket.split(Ticket.java:7)\n";
    long kds = add("data_app_crash", other);
    entryAdded("data_app_crash", kds);
    // The refused request is still recorded by the server, which gives 4.
    assertEquals(4, reports().size()); // (refused)
    // -1 makes the server available again before the retry comes due.
    engine.server.unavailable(-1);
    ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
    engine.android.play();
    assertEquals(5, reports().size());
    // The fifth report is the retried crash, sent in full.
    assertEquals("DropBox Tag: data_app_crash\nEvent timestamp: " + kds + "\n" + other, reports().get(4));
  }

  @Test
  public void entriesWaitForAMerchantAndAreDeduplicatedAndGated() {
    // no merchant yet: the entry waits, and the run comes again a quarter of an hour later
    long crash = add("data_app_crash", CRASH);
    entryAdded("data_app_crash", crash);
    // With no merchant activated, nothing is posted.
    assertEquals(0, reports().size());
    activate();
    ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
    engine.android.play();
    // After activation and 15 minutes the waiting entry is sent.
    assertEquals(1, reports().size());

    // the same crash again and again: only its fifth is sent (the first two were)
    for (int i = 0; i < 3; i++) {
      add("data_app_crash", CRASH);
    }
    entryAdded("data_app_crash", lastTime("data_app_crash"));
    // The three identical crashes add only one report, which makes 2 in all.
    assertEquals(2, reports().size());

    // on a cardhu the crash configs keep a DeadObjectException from being sent
    ShadowBuild.setProduct("cardhu");
    add("data_app_crash", CRASH.replace("java.lang.IllegalStateException: till closed", "android.os.DeadObjectException"));
    add("data_app_crash", CRASH.replace("IllegalStateException: till closed", "NullPointerException"));
    entryAdded("data_app_crash", lastTime("data_app_crash"));
    List<String> reports = reports();
    assertEquals(3, reports.size());
    // The DeadObjectException entry is held back and the NullPointerException one is sent, which
    // makes 3.
    assertTrue(reports.get(2), reports.get(2).contains("java.lang.NullPointerException\n"));
  }
}
