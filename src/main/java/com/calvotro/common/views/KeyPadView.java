/*
 * A currency amount keypad that inflates a layout with an amount display, digit keys, a
 * double-zero key and a backspace, and keeps the entered amount as a formatted string in mAmount.
 * Each key click passes the displayed text to CurrencyUtils.formatAmountForEditText and stores the
 * result through setNewAmount. The listener then receives that string and its parsed long value.
 * setNewAmount also greys the display while it shows zero, unless zero is allowed. setCurrency
 * re-renders the current value in a new currency.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.R;
import com.calvotro.common.util.CurrencyUtils;

import java.util.Currency;

public class KeyPadView extends LinearLayout {

  public interface OnValueChangeListener {
    public void onValueChange(String newValueString, long newEffectiveValue);
  }

  private static final String TAG = "KeyPadView";

  private TextView mAmountTextView;
  private OnValueChangeListener mOnValueChangeListener;

  private Button b1, b2, b3, b4, b5, b6, b7, b8, b9, b00, b0, bBack;
  private Button[] mEntryButtons;
  
  private String mAmount;
  /**
   * Defaults to US dollars until setCurrency is called.
   */
  private Currency mCurrency = Currency.getInstance("USD");
  private boolean mAllowZeroValue;
  
  public KeyPadView(Context context) {
    super(context);
    initView();
  }

  public KeyPadView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public KeyPadView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initView();
  }

  public void initView() {
    setOrientation(LinearLayout.VERTICAL);
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // Attaching with true places the keypad layout inside this LinearLayout, so findViewById on
    // this view later finds its widgets, such as the title.
    View v = inflater.inflate(R.layout.keypad, this, true);

    mAmountTextView = (TextView) v.findViewById(R.id.amount);
    b1 = (Button) v.findViewById(R.id.button1);
    b2 = (Button) v.findViewById(R.id.button2);
    b3 = (Button) v.findViewById(R.id.button3);
    b4 = (Button) v.findViewById(R.id.button4);
    b5 = (Button) v.findViewById(R.id.button5);
    b6 = (Button) v.findViewById(R.id.button6);
    b7 = (Button) v.findViewById(R.id.button7);
    b8 = (Button) v.findViewById(R.id.button8);
    b9 = (Button) v.findViewById(R.id.button9);
    b00 = (Button) v.findViewById(R.id.button00);
    b0 = (Button) v.findViewById(R.id.button0);
    bBack = (Button) v.findViewById(R.id.buttonBack);

    // The rest of this function just involves input validation against the keypad, which cannot run
    // in an interface builder. If in edit mode, initialize the button variables but don't
    // run the input validation code.
    if (isInEditMode()) {
      return;
    }

    // The back key is left out of this array because it gets the delete listener instead of the
    // digit listener.
    mEntryButtons = new Button[] { b1, b2, b3, b4, b5, b6, b7, b8, b9, b00, b0,};
    for (Button button : mEntryButtons) {
      button.setOnClickListener(keyboardAmountListener);
    }
    bBack.setOnClickListener(keyboardDeleteListener);
    // Starts the display at zero in the current currency, which also applies the hint colour.
    setNewAmount(CurrencyUtils.longToAmountString(mCurrency, 0));

  }

  private void setNewAmount(String newAmount) {
    // An empty result leaves mAmount and the display unchanged, but the colour below is still
    // re-evaluated.
    if (!TextUtils.isEmpty(newAmount)) {
      mAmount = newAmount;
      mAmountTextView.setText(newAmount);
    }
    // Grey marks the zero placeholder, matched as the currency symbol followed by 0.00; when zero
    // is allowed, zero shows in black like any other amount.
    if (mAmountTextView.getText().toString().equals(CurrencyUtils.currencySymbol(mCurrency) + "0.00") && !mAllowZeroValue) {
      // Hint mode
      mAmountTextView.setTextColor(getResources().getColor(R.color.gray));
    } else {
      // Legible mode
      mAmountTextView.setTextColor(Color.BLACK);
    }
  }

  public long getAmount() {
    long value;
    // Any failure while stripping or parsing the stored string yields 0 instead of an exception.
    try {
      String sDollars = CurrencyUtils.stripCurrencyAndGrouping(mCurrency, mAmount);
      value = CurrencyUtils.amountStringToLong(sDollars, mCurrency);
    } catch (Exception e) {
      value = 0;
    }
    return value;
  }
  
  /** 
   * Returns the current amount string as entered by the keypad 
   * @return the current amount string
   */
  public String getAmountString() {
    return mAmount;
  }
  
  public void setAmount(long amount) {
    setNewAmount(CurrencyUtils.longToAmountString(mCurrency, amount));
    // At a value of 100 or more the double-zero key is disabled; below that it is enabled again.
    if (amount >= 100) {
      b00.setEnabled(false);
    } else {
      b00.setEnabled(true);
    }
  }
  
  public void setCurrency(Currency currency) {
    // Currency keeps one shared instance per currency code, so a reference comparison detects an
    // unchanged currency.
    if (mCurrency == currency) {
      return;
    }
    // The value is parsed with the old currency before mCurrency is replaced, so the same number
    // is re-rendered in the new one. A null currency changes nothing.
    long value = mCurrency == null ? 0 : getAmount(); 
    if (currency != null) {
      mCurrency = currency;
      setNewAmount(CurrencyUtils.longToAmountString(mCurrency, value));
    }
  }
  
  public void setTitle(String title) {
    TextView textView = (TextView) findViewById(R.id.title);
    if (TextUtils.isEmpty(title)) {
      textView.setVisibility(View.GONE);
    } else {
      textView.setText(title);
    }
  }

  public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
    mOnValueChangeListener = onValueChangeListener;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Forwards the flag to every key, since disabling a container does not disable its children.
    for (Button entryButton : mEntryButtons) {
      entryButton.setEnabled(enabled);
    }
    bBack.setEnabled(enabled);
  }
  
  public void setAllowZeroValue(boolean allowZeroValue) {
    mAllowZeroValue = allowZeroValue;
  }

  private android.view.View.OnClickListener keyboardAmountListener = new OnClickListener() {
    @Override
    public void onClick(View c) {
      final String cText = ((TextView) c).getText().toString();
      final String numStringOriginal = mAmountTextView.getText().toString();
      // The pressed key's label is passed as the key text; the delete listener passes true instead
      // of false in the fourth argument and null as the key text.
      final String numStringNew = CurrencyUtils.formatAmountForEditText(mCurrency, numStringOriginal, b00, false, cText, false);
      setNewAmount(numStringNew);

      if (mOnValueChangeListener != null) {
        // getAmount reparses mAmount after setNewAmount, so the listener gets the string and its
        // numeric value together.
        mOnValueChangeListener.onValueChange(numStringNew, getAmount());
      }
    }
  };

  private android.view.View.OnClickListener keyboardDeleteListener = new OnClickListener() {

    @Override
    public void onClick(View c) {
      final String numStringOriginal = mAmountTextView.getText().toString();
      final String numStringNew = CurrencyUtils.formatAmountForEditText(mCurrency, numStringOriginal, b00, true, null, false);
      setNewAmount(numStringNew);

      if (mOnValueChangeListener != null) {
        mOnValueChangeListener.onValueChange(numStringNew, getAmount());
      }
    }

  };

}
