package com.calvotro.common.util;

import android.widget.Button;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Amounts are longs in the currency's minor unit (cents for USD, yen for JPY); the text forms follow
 * the device locale.
 */
public class CurrencyUtils {

  private CurrencyUtils() {
  }

  private static BigDecimal toMajor(Currency currency, long amount) {
    return BigDecimal.valueOf(amount, Math.max(currency.getDefaultFractionDigits(), 0));
  }

  private static NumberFormat currencyFormat(Currency currency) {
    NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
    format.setCurrency(currency);
    int digits = Math.max(currency.getDefaultFractionDigits(), 0);
    format.setMinimumFractionDigits(digits);
    format.setMaximumFractionDigits(digits);
    return format;
  }

  /** For example 123 USD gives "$1.23" and -123 gives "-$1.23" (en_US). */
  public static String longToAmountString(Currency currency, long amount) {
    return currencyFormat(currency).format(toMajor(currency, amount));
  }

  /**
   * A receipt with currency conversion shows two currencies, so they are named by their codes there:
   * "EUR 1.23".
   */
  public static String longToAmountString(Currency currency, long amount, boolean dccPrint) {
    if (dccPrint) {
      return currency.getCurrencyCode() + " " + longToAmountStringNoSymbol(currency, amount);
    }
    return longToAmountString(currency, amount);
  }

  /** For example 123456 USD gives "1,234.56" (en_US). */
  public static String longToAmountStringNoSymbol(Currency currency, long amount) {
    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
    int digits = Math.max(currency.getDefaultFractionDigits(), 0);
    format.setMinimumFractionDigits(digits);
    format.setMaximumFractionDigits(digits);
    return format.format(toMajor(currency, amount));
  }

  /** The amount is in major units: 1.5 USD gives "$1.50". */
  public static String doubleToAmountString(Currency currency, double amount) {
    return currencyFormat(currency).format(BigDecimal.valueOf(amount));
  }

  public static String currencySymbol(Currency currency) {
    return currency.getSymbol(Locale.getDefault());
  }

  /**
   * Drops the currency symbol or code, grouping separators and blanks from an amount text, keeping
   * digits, the decimal separator and a minus sign: "$1,234.56" gives "1234.56".
   */
  public static String stripCurrencyAndGrouping(Currency currency, String amount) {
    String s = amount.replace(currencySymbol(currency), "").replace(currency.getCurrencyCode(), "");
    char grouping = symbols().getGroupingSeparator();
    char decimal = symbols().getDecimalSeparator();
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      if (Character.isDigit(c) || c == '-' || (c == decimal && c != grouping)) {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Reads an amount text without symbol or grouping ("1234.56", with the locale's decimal separator)
   * into minor units, rounding half up: 123456 for USD.
   */
  public static long amountStringToLong(String amount, Currency currency) {
    String plain = amount.trim().replace(symbols().getDecimalSeparator(), '.');
    return new BigDecimal(plain).movePointRight(Math.max(currency.getDefaultFractionDigits(), 0))
        .setScale(0, RoundingMode.HALF_UP).longValue();
  }

  /**
   * One key press on a cash-register keypad: digits enter from the right ("$0.12" and "3" give
   * "$1.23"), delete drops the last digit ("$1.23" gives "$0.12"). The "00" key stays usable only
   * below 100 minor units.
   */
  public static String formatAmountForEditText(Currency currency, String current, Button b00, boolean delete,
                                               String keyText, boolean negative) {
    long value;
    try {
      value = Math.abs(amountStringToLong(stripCurrencyAndGrouping(currency, current), currency));
    } catch (NumberFormatException e) {
      value = 0;
    }
    if (delete) {
      value = value / 10;
    } else if (keyText != null) {
      for (char c : keyText.toCharArray()) {
        if (Character.isDigit(c) && value < Long.MAX_VALUE / 100) {
          value = value * 10 + (c - '0');
        }
      }
    }
    b00.setEnabled(value < 100);
    return longToAmountString(currency, negative ? -value : value);
  }

  private static DecimalFormatSymbols symbols() {
    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
    return format instanceof DecimalFormat ? ((DecimalFormat) format).getDecimalFormatSymbols()
        : DecimalFormatSymbols.getInstance(Locale.getDefault());
  }
}
