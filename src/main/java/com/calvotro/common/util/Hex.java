package com.calvotro.common.util;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Simple hex conversion class.
 */
public class Hex {
  private static final Charset ASCII = Charset.forName("US-ASCII");

  /** A list of digits used to print the string representation of the byte array. */
  private static final char DIGITS[] = {
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  /** Specifies the case of the hex characters: upper or lower. */
  public static enum Case { UPPER, LOWER };
  
  /** The bytes represented by this hex object. */
  private final byte[] bytes;
  
  /**
   * Creates an empty object.
   */
  public Hex() {
    this(new byte[0]);
  }

  /**
   * Creates a Hex object with a single byte.
   */
  public Hex(byte b) {
    this(new byte[] {b});
  }

  /**
   * Creates a Hex object
   */
  public Hex(byte[] bytes) {
    // The array is kept by reference, so changing it afterwards changes the string, equals and
    // hashCode results.
    this.bytes = bytes;
  }

  /**
   * Creates a Hex object from hex digits, two to a byte: "2E03" gives 0x2E, 0x03.
   */
  public Hex(String hex) {
    this(parse(hex));
  }

  /**
   * Creates a copy of another Hex object.
   */
  public Hex(Hex hex) {
    this(hex.bytes.clone());
  }

  /**
   * Creates a Hex object from the first length bytes of the array, copied.
   */
  public Hex(byte[] bytes, int length) {
    this(Arrays.copyOf(bytes, length));
  }

  /** How {@link #fromAsciiEncoding(String, PaddingType, int)} fills text up to its length. */
  public static enum PaddingType { TRAILING };

  /**
   * The ASCII bytes of the text.
   */
  public static Hex fromAsciiEncoding(String text) {
    return new Hex(text.getBytes(ASCII));
  }

  /**
   * The ASCII bytes of the text in a field of length bytes: with TRAILING, zero bytes follow the
   * text (a longer text is cut to the length).
   */
  public static Hex fromAsciiEncoding(String text, PaddingType padding, int length) {
    return new Hex(Arrays.copyOf(text.getBytes(ASCII), length));
  }

  private static byte[] parse(String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("odd number of hex digits: " + hex);
    }
    byte[] result = new byte[hex.length() / 2];
    for (int i = 0; i < result.length; i++) {
      result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
    }
    return result;
  }

  /** The number of bytes. */
  public int length() {
    return bytes.length;
  }

  /** A new Hex object of these bytes followed by the other's. */
  public Hex cat(Hex other) {
    return cat(other.bytes);
  }

  /** A new Hex object of these bytes followed by the ones the hex digits give. */
  public Hex cat(String hex) {
    return cat(parse(hex));
  }

  /** A new Hex object of these bytes followed by the given ones. */
  public Hex cat(byte[] other) {
    byte[] result = Arrays.copyOf(bytes, bytes.length + other.length);
    System.arraycopy(other, 0, result, bytes.length, other.length);
    return new Hex(result);
  }

  public byte[] asBytes() {
    return bytes;
  }

  /** The bytes read as ASCII text. */
  public String asAscii() {
    return new String(bytes, ASCII);
  }

  /**
   * The bytes in pieces of size bytes, in order; the last piece holds what is left.
   */
  public Hex[] chunk(int size) {
    Hex[] chunks = new Hex[(bytes.length + size - 1) / size];
    for (int i = 0; i < chunks.length; i++) {
      chunks[i] = new Hex(Arrays.copyOfRange(bytes, i * size, Math.min(bytes.length, (i + 1) * size)));
    }
    return chunks;
  }

  /**
   * Returns the string representation of the object.
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return toString(":", Case.UPPER);
  }
  
  /**
   * Return a string which is a representation of the bytes
   * contained in this object, with the specified characters separating each byte.  This may
   * return an empty string if there are no bytes.
   *
   * @return The string representation.
   */
  public String toString(String separator, Case caseSetting) {
    char[] dbuf = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // The mask removes sign extension: byte -1 becomes 255, giving digits F and F instead of a
      // negative index.
      int b1 = bytes[i] & 0x000000FF;
      dbuf[i * 2] = DIGITS[b1 >>> 4];
      dbuf[i * 2 + 1] = DIGITS[b1 & 0xf];
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < dbuf.length; i+=2) {
      sb.append(dbuf[i]);
      sb.append(dbuf[i+1]);
      // Separators go only between bytes, so {0x0A, 0xFF} gives "0A:FF"; a null separator gives
      // "0AFF" and no bytes give "".
      if (separator != null && i < dbuf.length - 2) {
        sb.append(separator);
      }
    }
    String s = sb.toString();
    // Lowercasing affects the digits A to F and any letters in the separator.
    if (caseSetting == Case.LOWER) {
      s = s.toLowerCase();
    }

    return s;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hash and equality depend on byte contents, not array identity.
    result = prime * result + Arrays.hashCode(bytes);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Hex other = (Hex) obj;
    if (!Arrays.equals(bytes, other.bytes))
      return false;
    return true;
  }
  
}
