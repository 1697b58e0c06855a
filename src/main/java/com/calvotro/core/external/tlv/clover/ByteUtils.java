package com.calvotro.core.external.tlv.clover;

import com.calvotro.core.external.tlv.emv.Type;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Byte, integer and hex conversions of the TLV code. Hex is read in either case and written in
 * upper case.
 */
public final class ByteUtils {

  public enum Endian {
    BIG,
    LITTLE
  }

  private ByteUtils() {
  }

  /** "0AFF" gives {0x0A, 0xFF}. */
  public static byte[] fromHexString(String hex) {
    return Type.hexStringToByteArray(hex);
  }

  public static String byteArrayToHexString(byte[] bytes) {
    return Type.bytesToHexString(bytes);
  }

  public static String byte2Hex(byte b) {
    return Type.bytesToHexString(new byte[]{b});
  }

  /** The unsigned value of len bytes from off, most significant first. */
  public static int byteArrayToInt(byte[] bytes, int off, int len) {
    int value = 0;
    for (int i = off; i < off + len; i++) {
      value = (value << 8) | (bytes[i] & 0xFF);
    }
    return value;
  }

  public static int byteArrayToInt(byte[] bytes, Endian endian) {
    if (endian == Endian.BIG) {
      return byteArrayToInt(bytes, 0, bytes.length);
    }
    int value = 0;
    for (int i = bytes.length - 1; i >= 0; i--) {
      value = (value << 8) | (bytes[i] & 0xFF);
    }
    return value;
  }

  /** The fewest bytes that hold value (at least one): 5 gives {05}, 300 little-endian {2C, 01}. */
  public static byte[] intToByteArray(int value, Endian endian) {
    int length = 1;
    while (length < 4 && (value >>> (8 * length)) != 0) {
      length++;
    }
    return toBytes(value, length, endian);
  }

  public static byte[] intToByteArray4(int value) {
    return intToByteArray4(value, Endian.BIG);
  }

  public static byte[] intToByteArray4(int value, Endian endian) {
    return toBytes(value, 4, endian);
  }

  public static byte[] shortToByteArray2(short value, Endian endian) {
    return toBytes(value, 2, endian);
  }

  public static byte[] calculateSHA1(byte[] data) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance("SHA-1").digest(data);
  }

  private static byte[] toBytes(int value, int length, Endian endian) {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      byte b = (byte) (value >>> (8 * i));
      bytes[endian == Endian.LITTLE ? i : length - 1 - i] = b;
    }
    return bytes;
  }
}
