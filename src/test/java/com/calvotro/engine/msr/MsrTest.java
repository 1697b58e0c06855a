/*
 * Runs swipes through the Yj1Msr reader held by engine.platform and checks what the engine makes
 * of them. Most tests start from station(), which activates merchant M1, makes the build report
 * Platform's manufacturer and model C100, and starts MsrService and a forced MsrLoadKeyService for
 * M1. After that the reader holds the whitelist, key and prefix. Results are read back from the
 * rule's broadcast log by action and index, in the order the swipes were played.
 */
package com.calvotro.engine.msr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;

import com.calvotro.common.cardreader.CardReadContract;
import com.calvotro.common.cardreader.CardReader;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.engine.EngineRule;
import com.calvotro.sdk.util.Platform;
import com.calvotro.stubs.devices.Yj1Msr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The station's stripe reader, the Yj1 MSR, played by the platform's stand-in (Yj1Msr behind
 * PlatformServiceProvider). Merchant M1's gateway whitelists the BINs 411111 and 601100. Each swipe is of its own
 * card: a swipe of the last card within 5 s is dropped.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MsrTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  /** A station with merchant M1, whose key, prefix and whitelist the platform loads into the reader at its start. */
  private Yj1Msr station() {
    activate();
    // The manufacturer is read by reflection from Platform's static field so the build matches it.
    // The services started next see this build.
    ShadowBuild.setManufacturer(ReflectionHelpers.getStaticField(Platform.class, "MANUFACTURER"));
    ShadowBuild.setModel("C100");
    engine.app.startService(new Intent().setClassName(engine.app, MsrService.class.getName()));
    // The forced load for M1 sends the whitelist, key and prefix to the reader; play runs both
    // services before the reader is returned.
    engine.app.startService(new Intent().setClassName(engine.app, MsrLoadKeyService.class.getName())
        .putExtra("merchantId", "M1").putExtra("force", true));
    engine.android.play();
    return engine.platform.msr;
  }

  private void activate() {
    // The whitelist element wraps the Base64 form of the two BINs, without line breaks, and a
    // fixed signature, between caret separators.
    String whitelist = "<bin>^" + Base64.encodeToString("411111;601100".getBytes(), Base64.NO_WRAP) + "^c2lnbmVk^</bin>";
    engine.server.addMerchant(("{'id':'M1','name':'Shop','merchantGateway':{'keyPrefix':'60110000','binWhitelist':'"
        + whitelist + "','keyInfo':{'id':'MSRKEY01','key':'AQIDBAUGBwg=','signature':'CQoLDA=='}}}").replace('\'', '"'));
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Olga\",\"email\":\"olga@shop.test\","
        + "\"isOwner\":true,\"role\":\"ADMIN\"}");
    engine.server.addActivationCode("4711", "M1");
    engine.activate("4711");
    engine.android.play();
  }

  @Test
  public void readsCards() {
    Yj1Msr msr = station();
    // Three commands reached the reader, in order: the whitelist exactly as built in activate, the
    // key with its id and signature, and the prefix.
    assertEquals(Arrays.asList("<bin>^NDExMTExOzYwMTEwMA==^c2lnbmVk^</bin>",
        "<key>^MSRKEY01^AQIDBAUGBwg=^CQoLDA==^</key>", "<prefix>60110000</prefix>"), msr.commands());

    // Full tracks go in. The success result masks all but the first six and last four digits and
    // pads the rest with asterisks. The insecure result keeps the full track 2 because this BIN is
    // whitelisted.
    msr.swipe(engine.app, "%B4111111111111111^DOE/JANE^29121010000000000000?", ";4111111111111111=29121010000000000000?");
    engine.android.play();
    ReadCardResult insecure = result(CardReader.INTENT_CARD_READ_INSECURE, 0);
    ReadCardResult success = result(CardReader.INTENT_CARD_READ_SUCCESS, 0);
    assertEquals(";411111******1111=2912***************?", success.maskedTrack2);
    assertEquals("%B411111******1111^DOE/JANE^2912***********************?", success.maskedTrack1);
    assertEquals("MSRKEY01", success.dukpt);
    assertEquals(";4111111111111111=29121010000000000000?", insecure.track2);
    // The first logged read has the success result's uuid.
    try (Cursor c = engine.app.getContentResolver().query(CardReadContract.CardRead.CONTENT_URI, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals(success.uuid.toString(), c.getString(c.getColumnIndexOrThrow("uuid")));
    }

    // a BIN off the whitelist: its insecure result carries no track data
    msr.swipe(engine.app, "%B5424180000000007^DOE/JANE^2912101?", ";5424180000000007=2912101?");
    engine.android.play();
    // Index 1 picks this second read's broadcasts. Only the secure success keeps track 2 for a BIN
    // off the list.
    assertNull(result(CardReader.INTENT_CARD_READ_INSECURE, 1).track2);
    assertNotNull(result(CardReader.INTENT_CARD_READ_SUCCESS, 1).track2);
  }

  @Test
  public void readFailures() {
    Yj1Msr msr = station();
    // the same card twice, then an expired card, an expired gift card (a whitelisted BIN), a misread digit
    msr.swipe(engine.app, "%B5424180000000015^DOE/JANE^2912101?", ";5424180000000015=2912101?");
    msr.swipe(engine.app, "%B5424180000000015^DOE/JANE^2912101?", ";5424180000000015=2912101?");
    msr.swipe(engine.app, "%B5424180000000023^DOE/JANE^1501101?", ";5424180000000023=1501101?");
    msr.swipe(engine.app, "%B6011000000000012^DOE/JANE^1501101?", ";6011000000000012=1501101?");
    msr.swipe(engine.app, "%B54241X0000000031^DOE/JANE^2912101?", ";54241X0000000031=2912101?");
    engine.android.play();
    assertEquals(5, actions(CardReader.INTENT_CARD_READ_INSECURE).size());
    assertEquals(2, actions(CardReader.INTENT_CARD_READ_SUCCESS).size());
    assertEquals(";601100******0012=1501***************?", result(CardReader.INTENT_CARD_READ_SUCCESS, 1).maskedTrack2);
    assertEquals("[1, 6]", failures().toString());

    // a reader holding another key: the read fails and the key is loaded again
    int loads = Collections.frequency(engine.android.servicesRun, "com.calvotro.intent.action.LOAD_KEY");
    msr.keyId = "OLDKEY01";
    msr.swipe(engine.app, "%B5424180000000049^DOE/JANE^2912101?", ";5424180000000049=2912101?");
    engine.android.play();
    assertEquals("[1, 6, 4]", failures().toString());
    assertEquals(loads + 1, Collections.frequency(engine.android.servicesRun, "com.calvotro.intent.action.LOAD_KEY"));
  }

  @Test
  public void unreadableTrack2FailsAsInvalidTrackData() {
    Yj1Msr msr = station();
    // A track 2 without digits fails with code 6, the same as the misread digit.
    msr.swipe(engine.app, "%B5424180000000064^DOE/JANE^2912101?", ";E?");
    engine.android.play();
    assertEquals("[6]", failures().toString());
  }

  @Test
  public void loadKeyAndCardReaderReachTheStationsReader() {
    // Build and key id are set before activation, without station(), so activation's own key load
    // is what replaces the old key id.
    ShadowBuild.setManufacturer(ReflectionHelpers.getStaticField(Platform.class, "MANUFACTURER"));
    ShadowBuild.setModel("C100");
    Yj1Msr msr = engine.platform.msr;
    msr.keyId = "STALEKY9";
    // activation loads the merchant's key (LoadKey.start); a card reader start listens to the reader
    activate();
    assertEquals("MSRKEY01", msr.keyId);
    // A plain CardReader start then listens to the same reader, and the read's dukpt is the loaded
    // key id.
    new CardReader(engine.app).start();
    engine.android.play();
    msr.swipe(engine.app, "%B5424180000000056^DOE/JANE^2912101?", ";5424180000000056=2912101?");
    engine.android.play();
    assertEquals("MSRKEY01", result(CardReader.INTENT_CARD_READ_SUCCESS, 0).dukpt);
  }

  private List<Intent> actions(String action) {
    List<Intent> intents = new ArrayList<>();
    for (Intent intent : engine.android.broadcasts()) {
      if (action.equals(intent.getAction())) {
        intents.add(intent);
      }
    }
    return intents;
  }

  private ReadCardResult result(String action, int index) {
    // Casts the result extra of the index-th broadcast with that action; it throws if there are
    // fewer.
    return (ReadCardResult) actions(action).get(index).getSerializableExtra(CardReader.EXTRA_CARD_READ_RESULT);
  }

  private List<Integer> failures() {
    List<Integer> failures = new ArrayList<>();
    for (Intent intent : actions(CardReader.INTENT_CARD_READ_FAILURE)) {
      // Failure codes in broadcast order, 0 where the extra is missing.
      failures.add(intent.getIntExtra(CardReader.EXTRA_FAILURE, 0));
    }
    return failures;
  }
}
