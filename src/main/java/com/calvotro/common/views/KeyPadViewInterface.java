package com.calvotro.common.views;

import android.widget.TextView;

import java.util.Currency;

/**
 * An amount keypad: the amount is a long in the currency's minor unit.
 */
public interface KeyPadViewInterface {

  interface OnValueChangeListener {
    void onValueChange(String value, long amount);
  }

  void setOnValueChangeListener(OnValueChangeListener onValueChangeListener);

  long getAmount();

  void setAmount(long amount);

  void setCurrency(Currency currency);

  void setTitle(String title);

  void setAllowZeroValue(boolean allowZeroValue);

  void setNegativeMode(boolean enforceNegativeValue);

  void setAmountTextColor(int amountTextColorId);

  void setDeleteButtonBackground(int backgroundId);

  /** Shows the amount in this text view (outside the keypad) from the next change on. */
  void registerTextView(TextView amountText);

  void setMaxAmount(Long maxAmount);
}
