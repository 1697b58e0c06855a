/*
 * Decodes one binary swipe message from a card reader. The constructor wraps the stream and reads
 * every field at once in wire order, so an instance exists only after the whole message is read,
 * and any I/O failure surfaces as AppException. The accessors expose the masked tracks as text,
 * the encrypted tracks as Base64, the key id and the status byte through SwipeResultInterface, and
 * validate checks the key id.
 */
package com.calvotro.common.base;

import android.util.Base64;

import com.calvotro.common.AppException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IdTechSwipeResult implements SwipeResultInterface {
  // Fields

  private LittleEndianDataInputStream inputStream;

  public byte stx;
  public int size;
  public int ext;
  public byte cardEncodeType;
  public byte trackStatus;
  public int track1len;
  public int track2len;
  public int track3len;
  public byte[] track1; // masked bytes
  public byte[] track2;
  public byte[] track3;
  public byte[] track1enc; // encrypted bytes
  public byte[] track2enc;
  public byte[] track1hash;
  public byte[] track2hash;
  /**
   * Preallocated because read always fills exactly 11 key-id bytes into this array in place.
   */
  public byte[] keyId = new byte[11];
  public int prefixSize;
  public byte[] prefix;
  public int lrc;
  public int checkSum;

  // Constructor

  public IdTechSwipeResult(InputStream in) throws AppException {
    this.inputStream = new LittleEndianDataInputStream(in);
    read();
  }

  protected void read() throws AppException {
    try {
      stx = inputStream.readByte();
      size = inputStream.readUnsignedShort();
      cardEncodeType = inputStream.readByte();
      trackStatus = inputStream.readByte();
      track1len = inputStream.readByte();
      track2len = inputStream.readByte();
      track3len = inputStream.readByte();
      // The layout is positional: the masked track data come first, and a track whose length is
      // zero or less contributes no masked, encrypted or hash bytes at all.
      if (track1len > 0) {
        track1 = new byte[track1len];
        readFully(track1, track1len);
      }
      if (track2len > 0) {
        track2 = new byte[track2len];
        readFully(track2, track2len);
      }
      if (track3len > 0) {
        track3 = new byte[track3len];
        readFully(track3, track3len);
      }
      // The 256-byte encrypted blocks of tracks 1 and 2 come before both 32-byte hashes, and track
      // 3 has neither, so reordering these reads would misalign every later field.
      if (track1len > 0) {
        track1enc = new byte[256];
        readFully(track1enc, 256);
      }
      if (track2len > 0) {
        track2enc = new byte[256];
        readFully(track2enc, 256);
      }
      if (track1len > 0) {
        track1hash = new byte[32];
        readFully(track1hash, 32);
      }
      if (track2len > 0) {
        track2hash = new byte[32];
        readFully(track2hash, 32);
      }
      readFully(keyId, 11);

      prefixSize = inputStream.readByte();
      prefix = new byte[prefixSize];
      readFully(prefix, prefixSize);

      lrc = inputStream.readByte();
      checkSum = inputStream.readByte();
      ext = inputStream.readByte();
    } catch (IOException e) {
      throw new AppException("Error while reading swipe from idTech reader: " + e);
    }
  }

  /**
   * Loops because a single read may return fewer bytes than requested; a negative count means end
   * of stream, which is reported with the progress so far, e.g. "Stream ended after 100 of 256
   * bytes".
   */
  private void readFully(byte[] b, int len) throws IOException {
    int off = 0;
    while (off < len) {
      int n = inputStream.read(b, off, len - off);
      if (n < 0) {
        throw new EOFException("Stream ended after " + off + " of " + len + " bytes");
      }
      off += n;
    }
  }

  /**
   * Shows the header, key id and masked tracks, but leaves out the encrypted blocks and hashes.
   */
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("STX: " + stx +"\n");
    buffer.append("Size: " +size+"\n");
    buffer.append("Key ID: " + new String(keyId) +"\n");
    buffer.append("Card encode type: " + Integer.toHexString(cardEncodeType) +"\n");
    buffer.append("Track status: " + Integer.toHexString(trackStatus) + "\n");
    buffer.append("Track 1 len: " + track1len + "[" + Integer.toHexString(track1len) + "]\n");
    buffer.append("Track 2 len: " + track2len + "[" + Integer.toHexString(track2len) + "]\n");
    buffer.append("Track 3 len: " + track3len + "[" + Integer.toHexString(track3len) + "]\n");
    if (track1 != null) {
      buffer.append("Track 1: [" + new String(track1) + "] \n");
    }
    if (track2 != null) {
      buffer.append("Track 2: [" + new String(track2) + "] \n");
    }
    if (track3 != null) {
      buffer.append("Track 3: [" + new String(track3) + "] \n");
    }

    return buffer.toString();
  }

  @Override
  public String getEncryptedTrack1() {
    if (track1 == null) {
      return "";
    }

    // Base64 without line breaks; the 256-byte block always encodes to 344 characters.
    return Base64.encodeToString(track1enc, Base64.NO_WRAP);
  }

  @Override
  public String getEncryptedTrack2() {
    if (track2 == null) {
      return "";
    }

    return Base64.encodeToString(track2enc, Base64.NO_WRAP);
  }

  @Override
  public String getEncryptedTrack3() {
    if (track3 == null) {
      return "";
    }
    // Not supported yet
    return null;
  }

  @Override
  public String getMaskedTrack1() {
    if (track1 == null) {
      return "";
    }
    // Decoded with the platform default charset.
    return new String(track1);
  }

  @Override
  public String getMaskedTrack2() {
    if (track2 == null) {
      return "";
    }
    return new String(track2);
  }

  @Override
  public String getMaskedTrack3() {
    if (track3 == null) {
      return "";
    }
    return new String(track3);
  }

  @Override
  public String getDUKPTSerial() {
    return new String(keyId);
  }

  @Override
  public String getUniqueToken() {
    // Tied to track 2 because only its hash is used; the 32 hash bytes are turned into a String
    // directly, not encoded.
    if (track2 == null) {
      return "";
    }
    return new String(track2hash);
  }

  @Override
  public String getSwipeStatus() {
    // One-character string made from the raw status byte.
    return new String(new byte[] {trackStatus});
  }

  @Override
  public void validate() throws SwipeResultValidationException {
    if (keyId == null) {
      throw new SwipeResultValidationException("key ID was null");
    }
    // Rejects a key id whose 11 bytes are all zero.
    if (Arrays.equals(keyId, new byte[11])) {
      throw new SwipeResultValidationException("suspicious key ID: " + Arrays.toString(keyId));
    }
  }

  /**
   * Neither a device serial nor a fingerprint is parsed from this message, so both accessors
   * return null.
   */
  @Override
  public String getDeviceSerial() {
    return null;
  }

  @Override
  public boolean isManual() {
    return false;
  }

  @Override
  public String getFingerprint() {
    return null;
  }

}
