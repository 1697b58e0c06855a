/*
 * Turns a card-swipe broadcast into read-result broadcasts. Once a merchant is found,
 * onHandleIntent first sends an insecure result for the swipe, then validates the data, drops a
 * repeat of the same masked track 2 seen recently, and sends a success broadcast only when the
 * merchant's key id is known and matches the swipe's. Validation failures and a key-id mismatch
 * land in one catch that maps the exception type to a numeric failure code. The last accepted
 * swipe sits in a static AtomicReference shared by every service instance in the process.
 */
package com.calvotro.engine.msr.yj1;

import android.app.IntentService;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.cardreader.CardRead;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.cardreader.Track2;
import com.calvotro.common.util.LoadKey;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.msr.SwipeTime;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantGateway;
import com.calvotro.sdk.util.CloverAccount;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class Yj1MsrWorkerService extends IntentService {

  public Yj1MsrWorkerService() {
    super(Yj1MsrWorkerService.class.getName());
  }

  /**
   * Static so duplicate detection carries over when the service is destroyed and recreated between
   * swipes; holds the last swipe not judged a duplicate.
   */
  private static AtomicReference<SwipeTime> lastSwipeTime = new AtomicReference<SwipeTime>();

  /**
   * A swipe is a duplicate only when it equals the stored one and the stored one is still recent;
   * otherwise it replaces the stored value, so a duplicate never refreshes the stored time.
   */
  private boolean isDuplicate(ReadCardResult result) {
    SwipeTime swipeTime = new SwipeTime(result.maskedTrack2);
    SwipeTime previousSwipeTime = lastSwipeTime.get();

    if (swipeTime.equals(previousSwipeTime) && previousSwipeTime.isRecent()) {
      return true;
    } else {
      lastSwipeTime.set(swipeTime);
      return false;
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Yj1BroadcastData bd = new Yj1BroadcastData(intent);

    try {
      // Get current merchant
      Merchant merchant = MerchantFactory.getByAccount(this, CloverAccount.getAccount(this));
      if(merchant == null) {
        ALog.w(this, "no merchant");
        return;
      }
      MerchantGateway mg = merchant.getMerchantGateway();
      // kid stays null when the gateway or key info is missing; processing continues, so the
      // insecure broadcast and validation still happen, but no success broadcast is sent.
      String kid = null;
      Map<String,String> ki = null;
      if (mg == null) {
        ALog.e(this, "merchant gateway was null");
      } else {
        ki = mg.keyInfo;
      }
      if (ki == null) {
        ALog.e(this, "merchant gateway key info was null");
      } else {
        kid = ki.get("id");
      }

      // check whitelist
      String pan = bd.mpan;
      // Example: mpan "123456XXXX7890" gives "123456" for the whitelist lookup; an mpan shorter
      // than six characters gives null and the swipe is treated as not whitelisted.
      String first6 = (pan != null && pan.length() >= 6) ? pan.substring(0,6) : null;
      boolean isWhitelisted = first6 != null && MerchantFactory.getActive(this).whitelistContains(first6);

      // first, send as insecure
      ReadCardResult insecureResult =
          new Yj1ReadCardResultBuilder(this, bd)
              .secure(isWhitelisted)
              .build();
      // This broadcast goes out before validation, so listeners receive it even when the swipe
      // later fails or is dropped as a duplicate.
      Intent readCardInsecureIntent = new Intent("com.calvotro.intent.READ_CARD_INSECURE");
      readCardInsecureIntent.putExtra("cardReadResult", insecureResult);
      sendBroadcast(readCardInsecureIntent);

      // Create the read card result.  If creation fails due to invalid data,
      // the read card result exception thrown will be caught below.
      Yj1ReadCardResultBuilder builder = new Yj1ReadCardResultBuilder(this, bd);
      // validate throws a ReadCardResultException subtype on bad or expired data, jumping straight
      // to the failure broadcast.
      builder.validate();
      final ReadCardResult result = builder.build();

      // De-dupe repeated swipes of the same card that arrive close together.
      if(isDuplicate(result)) {
        // Throw out the apparent dupe
        Track2 t2 = new Track2(result.maskedTrack2);
        ALog.i(this, "ignoring (possible) duplicate swipe for track2: %s***%s", t2.getFirst6(), t2.getLast4());
        return;
      }

      ALog.i(this, "successfully read card: %s", result.toString());

      // check key id
      if (kid != null) {
        // A mismatch starts a key reload with force set to true and reports failure code 4 through
        // the catch; the result is then neither recorded nor broadcast as a success.
        if (!bd.keyId.equals(kid)) {
          // reload key
          LoadKey.start(this, merchant.getId(), true);
          throw new ReadCardResult.InvalidKeyIdException(result);
        }

        // We should still set the uuid to prevent duplicates and keep track of read card events.
        new CardRead(this).add(result.uuid);

        // Put in the extra and save the intent with the associated data.
        Intent readCardSuccessIntent = new Intent("com.calvotro.intent.READ_CARD_SUCCESS");
        readCardSuccessIntent.putExtra("cardReadResult", result);

        // Success.
        sendBroadcast(readCardSuccessIntent);
      }
    } catch (ReadCardResult.ReadCardResultException readCardResultException) {
      // Codes: 1 expired, 4 key-id mismatch, 6 invalid track data, 7 invalid prefix, and 5 for any
      // other ReadCardResultException.
      int error = 5;
      if (readCardResultException instanceof ReadCardResult.ExpiredException) {
        error = 1;
      } else if (readCardResultException instanceof ReadCardResult.InvalidKeyIdException) {
        error = 4;
      } else if (readCardResultException instanceof ReadCardResult.InvalidTrackDataException) {
        error = 6;
      } else if (readCardResultException instanceof ReadCardResult.InvalidPrefixException) {
        error = 7;
      }

      ALog.i(this, "card result exception, e=%s", readCardResultException.toString());

      Intent readCardFailureIntent = new Intent("com.calvotro.intent.READ_CARD_FAILURE");
      readCardFailureIntent.putExtra("failure", error);

      sendBroadcast(readCardFailureIntent);
    }
  }

}
