package com.calvotro.core.api.payments;

import com.calvotro.core.CardType;
import com.calvotro.core.api.terminal.fd40.TransactionData;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Card number, expiry and cardholder name read from magnetic track data (masked or not) and from
 * the EMV data of a card payment. Expiry comes back as MMYY, e.g. "1225" for December 2025.
 */
public final class PaymentCardHelper {

  /** Track 1: %B, the number, ^, the name, ^, YYMM. */
  private static final Pattern TRACK1 = Pattern.compile("^%?B([0-9*X# ]{8,23})\\^([^^]*)\\^(\\d{4}).*$", Pattern.DOTALL);
  /** Track 2: ;, the number, =, YYMM. */
  private static final Pattern TRACK2 = Pattern.compile("^;?([0-9*X#]{8,19})=(\\d{4}).*$", Pattern.DOTALL);
  private static final Pattern HEX = Pattern.compile("^([0-9A-Fa-f]{2})+$");

  /** Issuer number prefixes ("4") and ranges ("2221-2720") of the brands told apart here. */
  private static final Object[][] BRANDS = {
      {CardType.VISA, new String[]{"4"}},
      {CardType.AMEX, new String[]{"34", "37"}},
      {CardType.MC, new String[]{"51-55", "2221-2720"}},
      {CardType.DISCOVER, new String[]{"6011", "644-649", "65", "622126-622925"}},
      {CardType.CHINA_UNION_PAY, new String[]{"62"}},
      {CardType.JCB, new String[]{"3528-3589"}},
      {CardType.DINERS_CLUB, new String[]{"300-305", "3095", "36", "38-39"}},
      {CardType.MAESTRO, new String[]{"50", "56-58", "6304", "6759", "6761-6763", "676770", "676774"}},
  };

  private PaymentCardHelper() {
  }

  public static class Names {
    public String first;
    public String last;
  }

  /**
   * Splits a cardholder name: "DOE/JANE M" (the track order, surname first) or "JANE M DOE". A
   * single word is taken as the last name; null or blank gives both null.
   */
  public static Names parseNames(String name) {
    Names names = new Names();
    if (name == null || name.trim().isEmpty()) {
      return names;
    }
    name = name.trim();
    int slash = name.indexOf('/');
    int space = name.lastIndexOf(' ');
    if (slash >= 0) {
      names.last = emptyToNull(name.substring(0, slash).trim());
      names.first = emptyToNull(name.substring(slash + 1).trim());
    } else if (space > 0) {
      names.first = name.substring(0, space).trim();
      names.last = name.substring(space + 1);
    } else {
      names.last = name;
    }
    return names;
  }

  public static String getNameFromTrack(String track1) {
    Matcher m = match(TRACK1, track1);
    return m == null ? null : emptyToNull(m.group(2).trim());
  }

  public static String getFirstNameFromTrack(String track1) {
    return parseNames(getNameFromTrack(track1)).first;
  }

  public static String getLastNameFromTrack(String track1) {
    return parseNames(getNameFromTrack(track1)).last;
  }

  /** From track 2 when it can be read, else from track 1. */
  public static String getFirst6FromTrack(String track1, String track2) {
    return first6(number(track1, track2));
  }

  public static String getLast4FromTrack(String track1, String track2) {
    return last4(number(track1, track2));
  }

  public static String getExpirationFromTrack(String track1, String track2) {
    Matcher m = match(TRACK2, track2);
    if (m == null) {
      m = match(TRACK1, track1);
      return m == null ? null : mmyy(m.group(3));
    }
    return mmyy(m.group(2));
  }

  public static String getFirstName(PaymentCard card) {
    return parseNames(getName(card)).first;
  }

  public static String getLastName(PaymentCard card) {
    return parseNames(getName(card)).last;
  }

  public static String getFirst6(PaymentCard card) {
    return card.pan != null ? first6(card.pan) : first6(number(track1(card), track2(card)));
  }

  public static String getLast4(PaymentCard card) {
    return card.pan != null ? last4(card.pan) : last4(number(track1(card), track2(card)));
  }

  /** From the tracks, else the EMV application expiry date (YYMMDD). */
  public static String getExpiration(PaymentCard card) {
    String exp = getExpirationFromTrack(track1(card), track2(card));
    TransactionData data = card.transactionData;
    if (exp == null && data != null && data.iccApplicationExpirationDate != null
        && data.iccApplicationExpirationDate.length() >= 4) {
      exp = mmyy(data.iccApplicationExpirationDate.substring(0, 4));
    }
    return exp;
  }

  /** The brand the first digits of a card number belong to; UNKNOWN when none matches. */
  public static CardType getCardType(String first6) {
    for (Object[] brand : BRANDS) {
      for (String bin : (String[]) brand[1]) {
        if (matchesBINOrRange(first6, bin)) {
          return (CardType) brand[0];
        }
      }
    }
    return CardType.UNKNOWN;
  }

  /**
   * Whether the card number starts with bin, or, for a range "low-high" of equal-length bounds,
   * whether its first digits lie in the range (bounds included).
   */
  public static boolean matchesBINOrRange(String cardNumber, String binOrRange) {
    if (cardNumber == null || binOrRange == null) {
      return false;
    }
    int dash = binOrRange.indexOf('-');
    if (dash < 0) {
      return cardNumber.startsWith(binOrRange);
    }
    String low = binOrRange.substring(0, dash);
    String high = binOrRange.substring(dash + 1);
    if (cardNumber.length() < low.length()) {
      return false;
    }
    String prefix = cardNumber.substring(0, low.length());
    return prefix.compareTo(low) >= 0 && prefix.compareTo(high) <= 0 && prefix.matches("\\d+");
  }

  private static String getName(PaymentCard card) {
    String name = getNameFromTrack(track1(card));
    if (name == null && card.transactionData != null) {
      name = text(card.transactionData.iccCardholderName);
    }
    return name;
  }

  private static String track1(PaymentCard card) {
    return card.maskedTrack1 != null || card.encrypted ? text(card.maskedTrack1) : card.track1;
  }

  private static String track2(PaymentCard card) {
    return card.maskedTrack2 != null || card.encrypted ? text(card.maskedTrack2) : card.track2;
  }

  private static String number(String track1, String track2) {
    Matcher m = match(TRACK2, track2);
    if (m == null) {
      m = match(TRACK1, track1);
    }
    return m == null ? null : m.group(1).replace(" ", "");
  }

  private static String first6(String number) {
    return number == null || number.length() < 10 ? null : digits(number.substring(0, 6));
  }

  private static String last4(String number) {
    return number == null || number.length() < 10 ? null : digits(number.substring(number.length() - 4));
  }

  private static String digits(String s) {
    return s.matches("\\d+") ? s : null;
  }

  private static String mmyy(String yymm) {
    return yymm.substring(2, 4) + yymm.substring(0, 2);
  }

  /** EMV text fields arrive hex-encoded; anything else is returned as it is. */
  private static String text(String s) {
    if (s == null || !HEX.matcher(s).matches()) {
      return s;
    }
    byte[] bytes = new byte[s.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
      if (bytes[i] < 0x20 || bytes[i] > 0x7e) {
        return s;
      }
    }
    return new String(bytes, StandardCharsets.US_ASCII);
  }

  private static Matcher match(Pattern pattern, String track) {
    if (track == null) {
      return null;
    }
    Matcher m = pattern.matcher(track.trim());
    return m.matches() ? m : null;
  }

  private static String emptyToNull(String s) {
    return s.isEmpty() ? null : s;
  }
}
