/*
 * Drives the card reader service end to end under Robolectric. IdTechReader objects are attached
 * as USB devices through the UsbHost shadow, and swipes are fed into them. Every outcome is
 * checked either in the broadcasts the engine rule records or in the card read content provider.
 * The actions, last and failures helpers all filter that one broadcast log by action, so a test
 * waits on the log rather than on the reader. Each test gets its own engine from the rule, and the
 * after-method stops the reader service so no open reader outlives its test.
 */
package com.calvotro.engine.io.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.calvotro.common.cardreader.CardRead;
import com.calvotro.common.cardreader.CardReadContract;
import com.calvotro.common.cardreader.CardReader;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.util.LoadKey;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.R;
import com.calvotro.stubs.devices.IdTechReader;
import com.calvotro.stubs.devices.UsbHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The IDTech card reader on USB (its stand-in IdTechReader), key loading and the card read log.
 * Each test swipes its own card: a swipe of the last card within 5 s is dropped.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = UsbHost.class)
public class CardReaderTest {

  /**
   * Supplies the app, the Android runner (started services, broadcast log, await, play), the
   * server and activation. JUnit builds a new test instance per test, so each test starts from a
   * new rule.
   */
  @Rule
  public final EngineRule engine = new EngineRule();

  @After
  public void stopReader() {
    // Running the started services after the stop lets the service act on it before the next test.
    // readsCards uses the same pair and sees READER_CLOSE as the last reader broadcast.
    new CardReader(engine.app).stop();
    engine.android.runStartedServices();
  }

  @Test
  public void readsCards() {
    // A reader whose key id is already set, so the read below succeeds with that id as its dukpt.
    // Its prefix begins with the card's first six digits.
    IdTechReader reader = new IdTechReader("/dev/bus/usb/001/002", "KEY00000001");
    reader.prefix = "41111111";
    // The reader is attached before the activity exists. Setting up TestCardReadActivity and
    // running the started services leads to the open, and the await holds the swipe back until
    // READER_OPEN_SUCCESS is in the log.
    UsbHost.attach(engine.app, reader.device, reader::open, false);
    TextView data = Robolectric.buildActivity(TestCardReadActivity.class).setup().get().findViewById(R.id.data);
    engine.android.runStartedServices();
    engine.android.await(() -> actions("READER_").contains("READER_OPEN_SUCCESS"));

    reader.swipe(track1("411111", "1111", "2912"), track2("411111", "1111", "2912"));
    // The await yields the latest success intent once there is one, and its result extra carries
    // the ReadCardResult.
    ReadCardResult result = (ReadCardResult) engine.android.await(() -> last("READ_CARD_SUCCESS"))
        .getSerializableExtra(CardReader.EXTRA_CARD_READ_RESULT);
    // The insecure broadcast is read without waiting, since it is already in the log once the
    // success is. Both broadcasts carry the same read uuid.
    ReadCardResult insecure = (ReadCardResult) last("READ_CARD_INSECURE").getSerializableExtra(CardReader.EXTRA_CARD_READ_RESULT);
    // The swiped track is already masked in the form track2 builds, so the masked copy equals it,
    // while the secure track2 is still non-empty.
    assertEquals(track2("411111", "1111", "2912"), result.maskedTrack2);
    assertEquals("KEY00000001", result.dukpt);
    assertFalse(result.track2.isEmpty());
    assertEquals(result.uuid, insecure.uuid);
    // For this card the insecure result carries no track 2 at all.
    assertNull(insecure.track2);
    engine.android.await(() -> data.getText().toString().contains(result.uuid.toString()));
    // The read is logged once, with processed flag 0.
    assertEquals(Collections.singletonList(result.uuid.toString() + " 0"), cardReads(CardReadContract.CardRead.CONTENT_URI));

    // the same card again at once: read (insecure), but dropped as a duplicate
    reader.swipe(track1("411111", "1111", "2912"), track2("411111", "1111", "2912"));
    // Waiting for the second insecure read proves the repeat swipe was handled. Only then does the
    // single success show that it was dropped.
    engine.android.await(() -> actions("READ_CARD_INSECURE").size() == 2);
    assertEquals(1, actions("READ_CARD_SUCCESS").size());

    // Stopping the reader makes READER_CLOSE the last reader broadcast.
    new CardReader(engine.app).stop();
    engine.android.runStartedServices();
    List<String> reader_ = actions("READER_");
    assertEquals("READER_CLOSE", reader_.get(reader_.size() - 1));

    // a swipe on the secure board reaches a screen's receiver as an insecure read, its token track 2's SHA-256
    final List<ReadCardResult> heard = new ArrayList<>();
    // The receiver is registered before the broadcast is sent. Only onReadCardInsecure records
    // anything; the other callbacks are left empty because this part checks just the insecure
    // path.
    new CardReader(engine.app).register(new CardReader.CardReadReceiver() {
      @Override
      protected void onReadCardInsecure(ReadCardResult result) {
        heard.add(result);
      }

      @Override
      protected void onReadCardSuccess(ReadCardResult result) {
      }

      @Override
      protected void onReadCardEmpty() {
      }

      @Override
      protected void onReadCardFailure(int reason, String message) {
      }
    });
    // A CARD_SWIPED broadcast carrying a plain track 2 string reaches the receiver as an insecure
    // read. Its token must equal the fixed hex digest.
    engine.app.sendBroadcast(new Intent("com.calvotro.intent.action.broadcast.CARD_SWIPED").putExtra("track2", "track 2"));
    engine.android.await(() -> !heard.isEmpty());
    assertEquals("84fc064a34def8604ced8a8c7e8fc5bb062964826df7824caf14a83d17d156ff", heard.get(0).token);
  }

  @Test
  public void readerFailures() {
    // Started with no reader attached, so the reader log must end with an open failure followed by
    // a close.
    new CardReader(engine.app).start();
    engine.android.runStartedServices();
    // no reader: the open fails and the service closes (a plug-in before the close finds it still opening)
    engine.android.await(() -> actions("READER_").toString().endsWith("READER_OPEN_FAILURE, READER_CLOSE]"));

    // plugged in while started: it opens; a reader that holds no key yet
    IdTechReader reader = new IdTechReader("/dev/bus/usb/001/003", "");
    // Attached after the start, the reader opens without a second start call.
    UsbHost.attach(engine.app, reader.device, reader::open, true);
    engine.android.await(() -> actions("READER_").contains("READER_OPEN_SUCCESS"));
    // Each step waits for one more failure broadcast, so the codes land in swipe order. The steps
    // are: the bad swipe, the reader with an empty key id, the reader after its key id is set but
    // before this test sets any prefix, and the reader with prefix 41111111 reading a card of
    // earlier expiry.
    reader.badSwipe();
    engine.android.await(() -> failures().size() == 1);
    reader.swipe(track1("542418", "0007", "2912"), track2("542418", "0007", "2912"));
    engine.android.await(() -> failures().size() == 2);
    reader.keyId = "KEY00000001";
    reader.swipe(track1("542418", "0007", "2912"), track2("542418", "0007", "2912"));
    engine.android.await(() -> failures().size() == 3);
    reader.prefix = "41111111";
    reader.swipe(track1("542418", "0007", "1501"), track2("542418", "0007", "1501"));
    engine.android.await(() -> failures().size() == 4);
    // In that order: 6 for the bad swipe, 4 for the empty key id, 7 once the key id is set, and 1
    // once the prefix is set and the expiry is earlier.
    assertEquals("[6, 4, 7, 1]", failures().toString());
    // no card within the read's 2 s
    engine.android.await(() -> actions("READ_CARD_EMPTY").size() > 0);
    assertTrue(actions("READ_CARD_SUCCESS").isEmpty());
  }

  @Test
  public void loadsKey() {
    // The reader starts with a different key id, which activation must replace.
    IdTechReader reader = new IdTechReader("/dev/bus/usb/001/004", "FACTORY0001");
    UsbHost.attach(engine.app, reader.device, reader::open, false);
    // Single quotes keep the JSON readable; replace turns them into double quotes before the
    // server stores the merchant.
    engine.server.addMerchant(("{'id':'M1','name':'Shop','merchantGateway':{'keyPrefix':'60110000','keyInfo':"
        + "{'id':'MERCHKEY001','key':'AQIDBAUGBwg=','signature':'CQoLDA=='}}}").replace('\'', '"'));
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Olga\",\"email\":\"olga@shop.test\","
        + "\"isOwner\":true,\"role\":\"ADMIN\"}");
    engine.server.addActivationCode("4711", "M1");
    // activation loads the merchant's key (LoadKey.start, forced): the reader stopped, its key id read, the
    // key loaded, the reader started again
    engine.activate("4711");
    // play runs what activation queued, the key load included, before the reader's state is
    // checked.
    engine.android.play();
    // Key id and prefix now come from the merchant's gateway, and exactly two commands reached the
    // reader: the key id read and the load.
    assertEquals("MERCHKEY001", reader.keyId);
    assertEquals("60110000", reader.prefix);
    assertEquals(2, reader.commands().size());
    // the load key command: the key and the signature as sent, then the key id and the prefix
    assertTrue(reader.commands().get(1).startsWith("02462E0360310102030405060708090A0B0C"));
    List<String> reader_ = actions("READER_");
    // The last reader broadcast is an open success, so the load ended with the reader started
    // again.
    assertEquals("READER_OPEN_SUCCESS", reader_.get(reader_.size() - 1));
    reader.swipe(track1("601100", "0004", "2912"), track2("601100", "0004", "2912"));
    ReadCardResult result = (ReadCardResult) engine.android.await(() -> last("READ_CARD_SUCCESS"))
        .getSerializableExtra(CardReader.EXTRA_CARD_READ_RESULT);
    // A read after the load carries the merchant's key id as its dukpt.
    assertEquals("MERCHKEY001", result.dukpt);

    // the same key again: read, not loaded; forced: loaded again; no merchant id: the reader restarted only
    LoadKey.start(engine.app, "M1", false);
    engine.android.play();
    assertEquals(3, reader.commands().size());
    LoadKey.start(engine.app, "M1", true);
    engine.android.play();
    assertEquals(5, reader.commands().size());
    // Start runs are counted just before the null-merchant call, so the check sees only the single
    // CARDREADER_START that call causes.
    int starts = Collections.frequency(engine.android.servicesRun, "com.calvotro.intent.action.CARDREADER_START");
    LoadKey.start(engine.app, null, true);
    engine.android.play();
    assertEquals(5, reader.commands().size());
    assertEquals(starts + 1, Collections.frequency(engine.android.servicesRun, "com.calvotro.intent.action.CARDREADER_START"));
  }

  @Test
  public void cardReadLog() {
    // Two reads are logged. Marking the first one processed returns true; marking it again returns
    // false.
    CardRead log = new CardRead(engine.app);
    UUID first = UUID.randomUUID();
    UUID second = UUID.randomUUID();
    log.add(first);
    log.add(second);
    assertTrue(log.setProcessed(first));
    assertFalse(log.setProcessed(first));
    // The row uri with path 1 returns the first logged read, and the table uri lists both reads in
    // _id order with only the first processed.
    assertEquals(first + " 1", cardReads(Uri.withAppendedPath(CardReadContract.CardRead.CONTENT_URI, "1")).get(0));
    assertEquals("[" + first + " 1, " + second + " 0]", cardReads(CardReadContract.CardRead.CONTENT_URI).toString());
    // Inserting under a single row's uri is refused with IllegalArgumentException.
    try {
      engine.app.getContentResolver().insert(Uri.withAppendedPath(CardReadContract.CardRead.CONTENT_URI, "1"), new ContentValues());
      fail("inserted under a row's uri");
    } catch (IllegalArgumentException expected) {
    }

    // another app may not read the log
    PackageInfo info = new PackageInfo();
    // A package with its own uid is installed and the calling uid set to it, so the provider sees
    // the query as coming from that app. The finally resets the binder so later calls run under
    // this process's uid again.
    info.packageName = "com.example.pos";
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.uid = 10123;
    shadowOf(engine.app.getPackageManager()).installPackage(info);
    shadowOf(engine.app.getPackageManager()).setPackagesForUid(10123, "com.example.pos");
    ShadowBinder.setCallingUid(10123);
    try {
      cardReads(CardReadContract.CardRead.CONTENT_URI);
      fail("another app read the card reads");
    } catch (SecurityException expected) {
    } finally {
      ShadowBinder.reset();
    }
  }

  private static String track1(String first6, String last4, String expiry) {
    // Builds a masked track 1 from these parts: the first six digits, six asterisks, the last
    // four, a fixed cardholder name, the expiry, and asterisk padding before the end sentinel.
    return "%B" + first6 + "******" + last4 + "^DOE/JANE^" + expiry + "***********************?";
  }

  private static String track2(String first6, String last4, String expiry) {
    // Track 2 in the same masked shape. For the first card it starts ";411111******1111=", then
    // the expiry, padding and "?".
    return ";" + first6 + "******" + last4 + "=" + expiry + "***************?";
  }

  /** The card reads, as "uuid processed". */
  private List<String> cardReads(Uri uri) {
    List<String> rows = new ArrayList<>();
    // Sorting by _id returns rows in the order they were added. Each row becomes "uuid processed"
    // with processed as 0 or 1, and try-with-resources closes the cursor.
    try (Cursor c = engine.app.getContentResolver().query(uri, new String[] { "uuid", "processed" }, null, null, "_id")) {
      while (c.moveToNext()) {
        rows.add(c.getString(0) + " " + c.getInt(1));
      }
    }
    return rows;
  }

  private List<Integer> failures() {
    List<Integer> failures = new ArrayList<>();
    for (Intent intent : engine.android.broadcasts()) {
      // Only failure broadcasts count; one without the failure extra would add 0.
      if (CardReader.INTENT_CARD_READ_FAILURE.equals(intent.getAction())) {
        failures.add(intent.getIntExtra(CardReader.EXTRA_FAILURE, 0));
      }
    }
    return failures;
  }

  /** The actions broadcast (less "com.calvotro.intent.") that start with prefix, in order. */
  private List<String> actions(String prefix) {
    List<String> actions = new ArrayList<>();
    for (Intent intent : engine.android.broadcasts()) {
      // String.valueOf turns a missing action into the text "null" instead of throwing. Stripping
      // the common prefix lets callers match short names such as READER_.
      String action = String.valueOf(intent.getAction()).replace("com.calvotro.intent.", "");
      if (action.startsWith(prefix)) {
        actions.add(action);
      }
    }
    return actions;
  }

  private Intent last(String action) {
    // Keeps the last match, so a repeated action yields its latest intent. It returns null when
    // there is none, which keeps an await waiting.
    Intent found = null;
    for (Intent intent : engine.android.broadcasts()) {
      if (("com.calvotro.intent." + action).equals(intent.getAction())) {
        found = intent;
      }
    }
    return found;
  }
}
