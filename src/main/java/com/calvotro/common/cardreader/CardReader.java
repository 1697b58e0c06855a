/*
 * Connects an app to the engine's card reader service. start and stop send service intents, and
 * two abstract receivers, registered here against fixed intent filters, turn the service's
 * broadcasts into callbacks. CardReadReceiver handles success, insecure, QR-mode, empty and
 * failure broadcasts. It also handles raw swipe broadcasts, which translateSecureBoardSwipe turns
 * into a ReadCardResult. Registration is held by the context given to the constructor, so each
 * register call pairs with an unregister on the same instance.
 */
package com.calvotro.common.cardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.calvotro.common.util.Hex;
import com.calvotro.common.util.Utils;
import com.calvotro.sdk.util.Platform;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Utility functions for interfacing with the card reader.
 */
public final class CardReader {

  // The action for the successful intent
  public static final String INTENT_CARD_READ_SUCCESS = "com.calvotro.intent.READ_CARD_SUCCESS";

  // The action for the insecure intent
  public static final String INTENT_CARD_READ_INSECURE = "com.calvotro.intent.READ_CARD_INSECURE";

  // The action for the QR Mode intent
  public static final String INTENT_CARD_READ_QR_MODE = "com.calvotro.intent.READ_CARD_QR_MODE";

  // The action for the failure intent
  public static final String INTENT_CARD_READ_FAILURE = "com.calvotro.intent.READ_CARD_FAILURE";

  // The action for the empty intent
  public static final String INTENT_CARD_READ_EMPTY = "com.calvotro.intent.READ_CARD_EMPTY";

  /**
   * These are the extra keys: the serialized ReadCardResult, and for failures an int code from the
   * FAILURE_ constants plus an optional text message.
   */
  public static final String EXTRA_CARD_READ_RESULT = "cardReadResult";
  public static final String EXTRA_FAILURE = "failure";
  public static final String EXTRA_FAILURE_MESSAGE = "failureMessage";
  public static final int FAILURE_EXPIRED = 1;
  public static final int FAILURE_ABORTED = 2;
  public static final int FAILURE_IO = 3;
  public static final int FAILURE_INVALID_KEYID = 4;
  public static final int FAILURE_OTHER = 5;
  public static final int FAILURE_INVALID_TRACKDATA = 6;
  public static final int FAILURE_INVALID_PREFIX = 7;

  /**
   * Both filters are filled by the static block at the end of the class, which runs during class
   * initialization, before any instance can register.
   */
  private static final IntentFilter CARD_READ_FILTER = new IntentFilter();
  private static final IntentFilter OPEN_READER_FILTER = new IntentFilter();

  private final Context context;

  public CardReader(Context context) {
    this.context = context;
  }

  public void register(final CardReadReceiver receiver) {
    context.registerReceiver(receiver, CARD_READ_FILTER);
  }

  public void unregister(final CardReadReceiver receiver) {
    context.unregisterReceiver(receiver);
  }

  /** Asks the engine's card reader service (on a station, its MsrService) to open the reader and read cards. */
  public void start() {
    // setPackage makes the intent resolve only within the engine package. On a station device, the
    // explicit class name also pins it to the MsrService component.
    Intent intent = new Intent("com.calvotro.intent.action.CARDREADER_START").setPackage("com.calvotro.engine");
    if (Platform.isCloverStation()) {
      intent.setClassName("com.calvotro.engine", "com.calvotro.engine.msr.MsrService");
    }
    context.startService(intent);
  }

  /** Asks the engine's card reader service to close the reader. */
  public void stop() {
    context.startService(new Intent("com.calvotro.intent.action.CARDREADER_STOP").setPackage("com.calvotro.engine"));
  }

  public void register(final OpenReaderReceiver receiver) {
    context.registerReceiver(receiver, OPEN_READER_FILTER);
  }

  public void unregister(final OpenReaderReceiver receiver) {
    context.unregisterReceiver(receiver);
  }

  /** Hears the card reader service open the reader, fail to, or close it. */
  public static abstract class OpenReaderReceiver extends BroadcastReceiver {
    /**
     * Actions other than the three reader states are ignored. Unlike CardReadReceiver, these
     * callbacks run directly inside onReceive, with no handler post.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.calvotro.intent.READER_OPEN_SUCCESS".equals(action)) {
        onOpenReaderSuccess();
      } else if ("com.calvotro.intent.READER_OPEN_FAILURE".equals(action)) {
        onOpenReaderFailure();
      } else if ("com.calvotro.intent.READER_CLOSE".equals(action)) {
        onReaderClose();
      }
    }

    protected abstract void onOpenReaderSuccess();

    protected abstract void onOpenReaderFailure();

    protected abstract void onReaderClose();
  }

  public static abstract class CardReadReceiver extends BroadcastReceiver {

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the receiver. That thread must have a looper.
     */
    private final Handler handler = new Handler();

    @Override
    public void onReceive(final Context context, Intent intent) {
      final String action = intent.getAction();
      final ReadCardResult result;
      // Each branch reads its extras now, while the intent is in hand, then posts the callback.
      // canReceive is checked only when the posted task runs, so a subclass can drop results that
      // arrive after it stops accepting them.
      if (INTENT_CARD_READ_SUCCESS.equals(action)) {
        result = (ReadCardResult) intent.getSerializableExtra(EXTRA_CARD_READ_RESULT);
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (canReceive()) {
              onReadCardSuccess(result);
            }
          }
        });
      } else if (INTENT_CARD_READ_INSECURE.equals(action)) {
        result = (ReadCardResult) intent.getSerializableExtra(EXTRA_CARD_READ_RESULT);
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (canReceive()) {
              onReadCardInsecure(result);
            }
          }
        });
      } else if (INTENT_CARD_READ_QR_MODE.equals(action)) {
        result = (ReadCardResult) intent.getSerializableExtra(EXTRA_CARD_READ_RESULT);
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (canReceive()) {
              onReadCardQRMode(result);
            }
          }
        });
      } else if (INTENT_CARD_READ_EMPTY.equals(action)) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (canReceive()) {
              onReadCardEmpty();
            }
          }
        });
      } else if (INTENT_CARD_READ_FAILURE.equals(action)) {
        // A missing reason extra falls back to FAILURE_OTHER. The message extra may be absent,
        // giving null.
        final int reason = intent.getIntExtra(EXTRA_FAILURE, FAILURE_OTHER);
        final String message = intent.getStringExtra(EXTRA_FAILURE_MESSAGE);
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (canReceive()) {
              onReadCardFailure(reason, message);
            }
          }
        });
      } else if ("com.calvotro.intent.action.broadcast.CARD_SWIPED".equals(action)) {
        // Raw swipe broadcasts carry plain track extras rather than a ReadCardResult. They are
        // reported through onReadCardInsecure, and only when at least one track is non-empty, so a
        // swipe with no track data produces no callback at all.
        final ReadCardResult secureBoardResult = translateSecureBoardSwipe(intent);
        if (!Utils.nullOrEmpty(secureBoardResult.track1) || !Utils.nullOrEmpty(secureBoardResult.track2)
            || !Utils.nullOrEmpty(secureBoardResult.track3)) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (canReceive()) {
                onReadCardInsecure(secureBoardResult);
              }
            }
          });
        }
      }
    }

    /**
     * Subclasses override this to suppress callbacks. It is evaluated on the handler's thread just
     * before each callback runs.
     */
    protected boolean canReceive() {
      return true;
    }

    /**
     * These two hooks have empty defaults, so subclasses need only implement the three abstract
     * callbacks.
     */
    protected void onReadCardInsecure(ReadCardResult result) {

    }

    protected void onReadCardQRMode(ReadCardResult result) {

    }

    protected abstract void onReadCardSuccess(ReadCardResult result);

    protected abstract void onReadCardEmpty();

    protected abstract void onReadCardFailure(int reason, String message);

  }

  /**
   * Tracks missing from the intent stay null. The token starts as an empty string and is replaced
   * by the Hex string of the 32-byte SHA-256 digest of track 2's UTF-8 bytes when track 2 is
   * present; if hashing throws, the empty token stays. Each call assigns a fresh random UUID, so
   * two broadcasts of the same swipe get different UUIDs but the same token.
   */
  public static ReadCardResult translateSecureBoardSwipe(Intent intent) {
    ReadCardResult.Builder builder = new ReadCardResult.Builder();
    builder.token(""); // unless track 2 gives one
    if (intent.hasExtra("track1")) {
      builder.track1(intent.getStringExtra("track1"));
    }
    if (intent.hasExtra("track2")) {
      String track2 = intent.getStringExtra("track2");
      builder.track2(track2);
      try {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] digest = messageDigest.digest(track2.getBytes("UTF-8"));
        Hex hex = new Hex(digest);
        builder.token(hex.toString(null, Hex.Case.LOWER));
      } catch (Exception e) {
      }
    }
    if (intent.hasExtra("track3")) {
      builder.track3(intent.getStringExtra("track3"));
    }

    // fill in empty params
    builder.status("");
    builder.uuid(UUID.randomUUID());

    // secure(true) keeps track1 and track2 in the built result, because build drops both when
    // secure is false.
    builder.secure(true);
    return builder.build();
  }

  static {
    // CARD_SWIPED sits beside the READ_CARD actions, so one CardReadReceiver hears both the
    // service's results and raw swipe broadcasts.
    CARD_READ_FILTER.addAction(INTENT_CARD_READ_SUCCESS);
    CARD_READ_FILTER.addAction(INTENT_CARD_READ_INSECURE);
    CARD_READ_FILTER.addAction(INTENT_CARD_READ_QR_MODE);
    CARD_READ_FILTER.addAction(INTENT_CARD_READ_EMPTY);
    CARD_READ_FILTER.addAction(INTENT_CARD_READ_FAILURE);
    CARD_READ_FILTER.addAction("com.calvotro.intent.action.broadcast.CARD_SWIPED");
    OPEN_READER_FILTER.addAction("com.calvotro.intent.READER_OPEN_SUCCESS");
    OPEN_READER_FILTER.addAction("com.calvotro.intent.READER_OPEN_FAILURE");
    OPEN_READER_FILTER.addAction("com.calvotro.intent.READER_CLOSE");
  }

}
