/*
 * Checks whether text holds only printable ASCII, codes 32 through 126; an empty string passes.
 */
package com.calvotro.common2.payments;

public class CardExtractor {
  public static boolean isAsciiPrintable(String str) {
    for (char c : str.toCharArray()) {
      if (!isAsciiPrintable(c)) {
        return false;
      }
    }
    return true;
  }
  public static boolean isAsciiPrintable(char ch) {
    return ch >= 32 && ch < 127;
  }
}
