package com.calvotro.common.util;

import java.util.Arrays;

/**
 * Simple hex conversion class.
 */
public class Hex {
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
