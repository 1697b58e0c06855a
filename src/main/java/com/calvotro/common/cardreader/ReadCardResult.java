package com.calvotro.common.cardreader;

import com.calvotro.common.util.Hex;
import com.calvotro.common2.LogConfig;

import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;

/**
 * Stores all the results of a card swipe.
 */
public class ReadCardResult implements Serializable {

  public final UUID uuid;
  public final byte lrc;

  public final String track1;
  public final String track2;
  public final String track3;

  public final String maskedTrack1;
  public final String maskedTrack2;
  public final String maskedTrack3;

  public final String serial;
  public final String dukpt;
  public final String token;
  public final String status;
  public final String fingerprint;

  private ReadCardResult(UUID uuid, byte lrc,
                         String track1, String track2, String track3,
                         String maskedTrack1, String maskedTrack2, String maskedTrack3,
                         String serial, String dukpt, String token, String status, String fingerprint) {
    this.uuid = uuid;
    this.lrc = lrc;
    this.track1 = track1;
    this.track2 = track2;
    this.track3 = track3;
    this.maskedTrack1 = maskedTrack1;
    this.maskedTrack2 = maskedTrack2;
    this.maskedTrack3 = maskedTrack3;
    this.serial = serial;
    this.dukpt = dukpt;
    this.token = token;
    this.status = status;
    this.fingerprint = fingerprint;
  }

  @Override
  public String toString() {
    Object[] args = LogConfig.DEBUG
        ? new Object[] {
            this.getClass().getSimpleName(),
            uuid.toString(),
            new Hex(lrc).toString(),
            track1, track2, track3,
            maskedTrack1, maskedTrack2, maskedTrack3,
            serial, dukpt, token, status, fingerprint
        }
        : new Object[] {
            this.getClass().getSimpleName(),
            uuid.toString(),
            new Hex(lrc).toString(),
            "***", "***", "***",
            "***", "***", "***",
            serial, dukpt, token, status, fingerprint
        };
    return String.format(Locale.US, "%s{uuid=%s, lrc=%s, track1=%s, track2=%s, track3=%s, " +
        "maskedTrack1=%s, maskedTrack2=%s, maskedTrack3=%s, serial=%s, dukpt=%s, token=%s, " +
        "status=%s, fingerprint=%s}", args);
  }

  /**
   * This is the builder for the card stripe reader results.
   */
  public static class Builder {

    private UUID uuid = null;

    private byte lrc = 0;

    private String track1 = null;
    private String track2 = null;
    private String track3 = null;

    private String maskedTrack1 = null;
    private String maskedTrack2 = null;
    private String maskedTrack3 = null;

    private String serial = null;
    private String dukpt = null;
    private String token = null;
    private String status = null;
    private String fingerprint = null;

    protected boolean secure = true;

    public Builder() {

    }

    /**
     * Sets the uuid for this read
     * @param uuid the generated {@link UUID} for this particular card swipe
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder uuid(UUID uuid) {
      this.uuid = uuid;
      return this;
    }

    /**
     * Sets the LRC byte for this read
     * @param lrc this {@link Byte}
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder lrc(byte lrc) {
      this.lrc = lrc;
      return this;
    }

    /**
     * Sets the first Track from the card
     * @param track1
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder track1(String track1) {
      this.track1 = track1;
      return this;
    }

    /**
     * Sets the second Track from the card
     * @param track2
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder track2(String track2) {
      this.track2 = track2;
      return this;
    }

    /**
     * Sets the third Track from the card
     * @param track3
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder track3(String track3) {
      this.track3 = track3;
      return this;
    }

    /**
     * Sets the masked track1 for this read
     * @param maskedTrack1
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder maskedTrack1(String maskedTrack1) {
      this.maskedTrack1 = maskedTrack1;
      return this;
    }

    /**
     * Sets the masked track2 for this read
     * @param maskedTrack2
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder maskedTrack2(String maskedTrack2) {
      this.maskedTrack2 = maskedTrack2;
      return this;
    }

    /**
     * Sets the masked track3 for this read
     * @param maskedTrack3
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder maskedTrack3(String maskedTrack3) {
      this.maskedTrack3 = maskedTrack3;
      return this;
    }

    /**
     * Sets the serial for this read
     * @param serial
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder serial(String serial) {
      this.serial = serial;
      return this;
    }

    /**
     * Set the DUKPT for this card swipe if applicable
     * @param dukpt the dukpt value we want to set
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder dukpt(String dukpt) {
      this.dukpt = dukpt;
      return this;
    }

    /**
     * Set the token for this card swipe
     * @param token the token to set against the result
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder token(String token) {
      this.token = token;
      return this;
    }

    /**
     * Sets the status of the card result
     * @param status the current status of the card result
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder status(String status) {
      this.status = status;
      return this;
    }

    /**
     * Sets the fingerprint for the card read.
     * @param fingerprint a String representing the fingerprint data
     * @return the {@link Builder} instance that is currently building the {@link ReadCardResult}
     */
    public Builder fingerprint(String fingerprint) {
      this.fingerprint = fingerprint;
      return this;
    }

    public Builder secure(boolean secure) {
      this.secure = secure;
      return this;
    }

    public Builder result(ReadCardResult result) {
      return uuid(result.uuid)
          .lrc(result.lrc)
          .track1(result.track1)
          .track2(result.track2)
          .track3(result.track3)
          .maskedTrack1(result.maskedTrack1)
          .maskedTrack2(result.maskedTrack2)
          .maskedTrack3(result.maskedTrack3)
          .serial(result.serial)
          .dukpt(result.dukpt)
          .token(result.token)
          .status(result.status)
          .fingerprint(result.fingerprint);
    }

    public ReadCardResult build() {
      return new ReadCardResult(uuid, lrc,
          secure?track1:null,
          secure?track2:null,
          track3,
          maskedTrack1, maskedTrack2, maskedTrack3,
          serial, dukpt, token, status, fingerprint);
    }
  }

  public static boolean isAsciiPrintable(byte[] data) {
    if (data == null) {
      return true;
    }
    for (int i = 0; i < data.length; i++) {
      if (!isAsciiPrintable(data[i])) {
        return false;
      }
    }
    return true;
  }

  public static boolean isAsciiPrintable(byte c) {
    return isAsciiPrintable((char)c);
  }

  public static boolean isAsciiPrintable(char c) {
    return c >= 32 && c < 127;
  }

  public static class ReadCardResultException extends Exception {
    private final ReadCardResult result;

    public ReadCardResultException(String message, ReadCardResult result) {
      super(message + ":\n" + result.toString());
      this.result = result;
    }

    public ReadCardResult getResult() {
      return result;
    }
  }

  public static class NonAsciiTrackDataException extends ReadCardResultException {

    public NonAsciiTrackDataException(ReadCardResult result) {
      super("Non-ASCII characters discovered in track data", result);
    }
  }

  public static class LrcException extends ReadCardResultException {
    public LrcException(ReadCardResult result) {
      super("LRC check failed", result);
    }
  }

  public static class ExpiredException extends ReadCardResultException {
    public ExpiredException(ReadCardResult result, Track2 track2) {
      super(String.format(Locale.US, "card expired: %02d/%02d", track2.getMonth(), track2.getYear()), result);
    }

    public ExpiredException(ReadCardResult result, Track1 track1) {
      super(String.format(Locale.US, "card expired: %02d/%02d", track1.getMonth(), track1.getYear()), result);
    }
  }

  public static class InvalidPrefixException extends ReadCardResultException {
    public InvalidPrefixException(ReadCardResult result) {
      super("invalid prefix data", result);
    }
  }

  public static class InvalidTrackDataException extends ReadCardResultException {
    public InvalidTrackDataException(ReadCardResult result) {
      super("invalid track data", result);
    }
  }

  public static class InvalidKeyIdException extends ReadCardResultException {
    public InvalidKeyIdException(ReadCardResult result) {
      super("invalid key ID", result);
    }
  }
}
