/*
 * Compares objects by splitting their text into digit runs and non-digit runs, skipping
 * whitespace, so embedded numbers sort by value and "file9" comes before "file10". Subclasses may
 * supply the text through getStringRepresentation; otherwise toString is used. When the two token
 * lists disagree on number versus text at any shared position, plain String.compareTo decides
 * instead.
 */
package com.calvotro.common2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NaturalOrderComparator<T> implements Comparator<T> {
  private static class Token {
    /**
     * Group 1 matches runs of characters that are neither digits nor whitespace, group 2 matches
     * runs of digits; whitespace splits tokens but never becomes one.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("([^0-9\\s]+)|([0-9&&[^\\s]]+)");

    Integer integer;
    String string;

    /**
     * Holds either an int or a string: the empty string and digit runs too large for int fail
     * parseInt and stay strings.
     */
    Token(String string) {
      if (string == null) string = "";
      try {
        integer = Integer.parseInt(string);
        this.string = null;
      } catch (NumberFormatException e) {
        this.string = string;
        integer = null;
      }
    }

    boolean isString() {
      return this.string != null;
    }

    /** Returns true if the lists can be compared by value */
    public static boolean isMatches(List<Token> lhs, List<Token> rhs) {
      // Only shared positions are checked; extra tokens on either side never make the lists
      // unmatched.
      for (int i = 0; i < lhs.size() || i < rhs.size(); i++) {
        if (i >= lhs.size()) return true; // lhs ran out of tokens first
        if (i >= rhs.size()) return true; // rhs ran out of tokens first
        Token lhsToken = lhs.get(i);
        Token rhsToken = rhs.get(i);
        if (lhsToken.isString() != rhsToken.isString()) return false;
      }
      return true;
    }

    static List<Token> tokenize(String s) {
      // Empty input becomes one empty string token, while input made only of whitespace gives an
      // empty list.
      if (s.length() == 0) return Collections.singletonList(new Token(""));
      List<Token> list = new ArrayList<Token>();
      Matcher matcher = TOKEN_PATTERN.matcher(s);
      while (matcher.find()) {
        list.add(new Token(matcher.group(0)));
      }
      return list;
    }
  }

  /**
   * Returning null makes compare use toString, so the compared objects must then be non-null.
   */
  protected String getStringRepresentation(T object) {
    return null;
  }

  @Override
  public int compare(T lhs, T rhs) {
    String lhsStr = getStringRepresentation(lhs);
    if (lhsStr == null) {
      lhsStr = lhs.toString();
    }

    String rhsStr = getStringRepresentation(rhs);
    if (rhsStr == null) {
      rhsStr = rhs.toString();
    }

    List<Token> leftTokens = Token.tokenize(lhsStr);
    List<Token> rightTokens = Token.tokenize(rhsStr);

    if (!Token.isMatches(leftTokens, rightTokens)) {
      return lhsStr.compareTo(rhsStr);
    }

    // When all shared tokens are equal, the shorter list sorts first, e.g. "v1" before "v1a".
    // Numbers compare by value, so "a007" equals "a7".
    for (int i = 0; i < leftTokens.size() || i < rightTokens.size(); i++) {
      if (i >= leftTokens.size()) return -1; // lhs is shorter, so it sorts first
      if (i >= rightTokens.size()) return 1; // rhs is shorter, so it sorts first
      Token leftToken = leftTokens.get(i);
      Token rightToken = rightTokens.get(i);
      // compare integer tokens differently than non integer
      if (leftToken.isString()) {
        int result = leftToken.string.compareTo(rightToken.string);
        if (result != 0) return result; // not equal return the diff
      } else {
        if (leftToken.integer < rightToken.integer) return -1;
        if (leftToken.integer > rightToken.integer) return 1;
      }
    }
    return 0;
  }
}
