/*
 * Builds a ReadCardResult from one swipe's broadcast data: the encrypted tracks are copied as
 * given, masked tracks 1 and 2 are rebuilt from mpan, name and expiry, and a token is derived by
 * hashing track 2. build sets every builder field before delegating, so each call gets a fresh
 * random uuid. validate parses the rebuilt masked tracks to check track presence, leading digits
 * and expiry, and throws with a built result attached.
 */
package com.calvotro.engine.msr.yj1;

import android.content.Context;
import android.text.TextUtils;

import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.common.cardreader.Track1;
import com.calvotro.common.cardreader.Track2;
import com.calvotro.common.util.Hex;
import com.calvotro.engine.MerchantFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class Yj1ReadCardResultBuilder extends ReadCardResult.Builder {

  private final Context context;
  private final Yj1BroadcastData data;

  public Yj1ReadCardResultBuilder(Context context, Yj1BroadcastData data)
      throws ReadCardResult.ReadCardResultException {
    this.context = context;
    this.data = data;
  }

  @Override
  public ReadCardResult build() {
    uuid(getUuid());
    lrc(getLrc());
    track1(getEncryptedTrack1());
    track2(getEncryptedTrack2());
    track3(getEncryptedTrack3());
    maskedTrack1(getMaskedTrack1());
    maskedTrack2(getMaskedTrack2());
    maskedTrack3(getMaskedTrack3());
    serial(getDeviceSerial());
    dukpt(getDUKPTSerial());
    token(getUniqueToken());
    status(getSwipeStatus());
    fingerprint(getFingerprint());

    return super.build();
  }

  public UUID getUuid() {
    return UUID.randomUUID();
  }

  public String getEncryptedTrack1() {
    return data.track1;
  }

  public String getEncryptedTrack2() {
    return data.track2;
  }

  public String getEncryptedTrack3() {
    return data.track3;
  }

  public String getFingerprint() {
    return null;
  }

  public byte getLrc() {
    return 0;
  }

  public String getMaskedTrack1() {
    // %% yields the literal percent sign; a null mpan, name or expiry prints as "null" inside the
    // string.
    return String.format(Locale.US, "%%B%1$s^%2$s^%3$s***********************?",
        data.mpan, data.name, data.expiry);
  }

  public String getMaskedTrack2() {
    // Example: mpan "123456XXXX7890" and expiry "9912" give
    // ";123456XXXX7890=9912***************?"; validate parses this string to get the first six it
    // checks.
    return String.format(Locale.US, ";%1$s=%2$s***************?", data.mpan, data.expiry);
  }

  public String getMaskedTrack3() {
    return "";
  }

  public String getDeviceSerial() {
    return null;
  }

  public String getDUKPTSerial() {
    return data.keyId;
  }

  public String getUniqueToken() {
    if (data.track2 != null) {
      try {
        // The token depends only on the encrypted track 2 text, so the same track 2 always yields
        // the same lowercase hex token; with no track 2 the token is empty.
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(data.track2.getBytes("UTF-8"));
        Hex h = new Hex(sha256);
        return h.toString(null, Hex.Case.LOWER);
      } catch (NoSuchAlgorithmException e) {
        // Every Java platform must provide SHA-256 and UTF-8, so these wrapped exceptions are not
        // expected in practice.
        throw new RuntimeException(e);
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }
    } else {
      return "";
    }
  }

  public String getSwipeStatus() {
    return "";
  }

  public void validate() throws ReadCardResult.ReadCardResultException {
    // Fails only when both encrypted tracks are empty; one present track is enough to continue.
    if (TextUtils.isEmpty(data.track1) && TextUtils.isEmpty(data.track2)) {
      throw new ReadCardResult.InvalidTrackDataException(build());
    }

    // A gift-card BIN skips both expiry checks but still needs six leading digits in each masked
    // track.
    boolean isGiftCardBin = data.mpan != null && data.mpan.length() >= 6
        && MerchantFactory.getActive(context).giftCardBinRangeListContains(data.mpan.substring(0,6));

    Track2 track2 = new Track2(getMaskedTrack2());
    if (TextUtils.isEmpty(track2.getFirst6()) || !track2.getFirst6().matches("\\d{6}")) {
      throw new ReadCardResult.InvalidTrackDataException(build());
    }
    // Track 2 is checked before track 1, so a swipe with both problems reports the track 2
    // failure.
    if (!isGiftCardBin && track2.isExpired()) {
      throw new ReadCardResult.ExpiredException(build(), track2);
    }
    Track1 track1 = new Track1(getMaskedTrack1());
    if (TextUtils.isEmpty(track1.getFirst6()) || !track1.getFirst6().matches("\\d{6}")) {
      throw new ReadCardResult.InvalidTrackDataException(build());
    }
    if (!isGiftCardBin && track1.isExpired()) {
      throw new ReadCardResult.ExpiredException(build(), track1);
    }
  }
}
