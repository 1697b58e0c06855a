/*
 * Numeric keypad view that turns digit, 00 and delete presses into an amount, a quantity or a text
 * value, depending on keypadMode. The constructor reads layout and color attributes and inflates a
 * template whose header and number-pad ViewStubs are filled from getHeaderLayout and
 * getNumPadLayout. It then wires every key to two shared click listeners. Those listeners dispatch
 * on keypadMode to per-mode add and delete helpers, which update mAmount or strAmountBuilder,
 * redraw through setNewAmount or the text view, and notify the OnValueChangeListener. Currency,
 * limits and listeners are shared across modes, and each mode setter overwrites only part of that
 * state.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.R;
import com.calvotro.common.util.CurrencyUtils;

import java.util.Currency;

public class KeyPadView3 extends LinearLayout implements KeyPadViewInterface {

  /**
   * Kept so setSingleDigitTextMode can hide the header after construction.
   */
  ViewStub mViewStubHeader;
  private KeypadMode keypadMode;
  /**
   * Unsigned current value; negative mode negates it only for display.
   */
  private long mAmount = 0L;
  /**
   * Buffer for the text modes; null until a text mode setter or the first text key creates it.
   */
  private StringBuilder strAmountBuilder;
  /**
   * Text-mode length cap; the default leaves input unbounded until setTextMode sets it.
   */
  private int maxTextLength = Integer.MAX_VALUE;

  private boolean mNegativeMode;

  private Currency mCurrency;

  private KeyPadViewInterface.OnValueChangeListener mOnValueChangeListener;

  private View b00;
  private ImageButton bBack;
  private TextView mAmountTextView;

  private View[] mEntryButtons;

  private int headerLayoutId;
  private int numpadLayoutId;
  private int mTextColorAmountNormal;
  private int mTextColorAmountZero;

  private QuantityListener mQuantityListener;
  /**
   * Currency-entry cap; a digit or 00 press that would exceed it is ignored without any callback.
   */
  private long mMaxAmount = 9999999;
  /**
   * Quantity cap, 0 until setShowQuantity sets it.
   */
  private int mMaxQuantity;

  public KeyPadView3(Context context) {
    this(context, null);
  }

  public KeyPadView3(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public KeyPadView3(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Set before init because initView reads keypadMode when deciding the 00 key's visibility.
    this.keypadMode = KeypadMode.CURRENCY;
    init(attrs);
  }

  protected void init(AttributeSet attrs) {
    if (attrs != null) {
      TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.KeyPadView, 0, 0);
      try {
        headerLayoutId = ta.getResourceId(R.styleable.KeyPadView_keypad_view_header, 0);
        // Fall back to a plain integer value when the attribute is not a resource reference
        if (headerLayoutId == 0) {
          headerLayoutId = ta.getInteger(R.styleable.KeyPadView_keypad_view_header, 0);
        }
        // A missing attribute yields 0, which getNumPadLayout maps to the default layout.
        numpadLayoutId = ta.getResourceId(R.styleable.KeyPadView_keypad_view_numpad, 0);
        // Both colors are resolved to color values here, so setNewAmount passes them straight to
        // setTextColor.
        mTextColorAmountNormal = getResources()
            .getColor(ta.getResourceId(R.styleable.KeyPadView_keypad_view_header_text_color, R.color.gray_70));
        mTextColorAmountZero = getResources()
            .getColor(ta.getResourceId(R.styleable.KeyPadView_keypad_view_header_text_color_zero, R.color.gray_30));
      } finally {
        ta.recycle();
      }
    } else {
      mTextColorAmountNormal = getResources().getColor(R.color.gray_70);
      mTextColorAmountZero = getResources().getColor(R.color.gray_30);
    }
    mNegativeMode = false;

    initView();
  }

  protected void initView() {
    setOrientation(VERTICAL);

    View myView = LayoutInflater.from(getContext()).inflate(getLayout(), this, true);

    mViewStubHeader = (ViewStub) findViewById(R.id.header_viewstub);
    int headerId = getHeaderLayout();
    // A negative id, from NumPad or a negative integer attribute, leaves the header stub
    // uninflated.
    if (headerId >= 0) {
      mViewStubHeader.setLayoutResource(headerId);
      mViewStubHeader.inflate();
    }

    ViewStub numpadStub = (ViewStub) findViewById(R.id.numpad_viewstub);
    numpadStub.setLayoutResource(getNumPadLayout());
    numpadStub.inflate();

    // The amount view is optional; a layout without one can get it later through registerTextView.
    if (myView.findViewById(R.id.amount) != null) {
      mAmountTextView = (TextView) myView.findViewById(R.id.amount);
    }

    View b1 = myView.findViewById(R.id.button1);
    View b2 = myView.findViewById(R.id.button2);
    View b3 = myView.findViewById(R.id.button3);
    View b4 = myView.findViewById(R.id.button4);
    View b5 = myView.findViewById(R.id.button5);
    View b6 = myView.findViewById(R.id.button6);
    View b7 = myView.findViewById(R.id.button7);
    View b8 = myView.findViewById(R.id.button8);
    View b9 = myView.findViewById(R.id.button9);
    View b0 = myView.findViewById(R.id.button0);

    b00 = myView.findViewById(R.id.button00);
    // When reached from the constructor the mode is still CURRENCY, so neither branch changes the
    // 00 key.
    if (this.keypadMode == KeypadMode.TEXT) {
      b00.setVisibility(View.GONE);
    } else if (this.keypadMode == KeypadMode.SINGLE_DIGIT_TEXT) {
      b00.setVisibility(View.INVISIBLE);
    }
    bBack = (ImageButton) myView.findViewById(R.id.buttonBack);

    // Every id listed here must exist in the inflated layouts, because each entry is dereferenced
    // when its listener is set.
    mEntryButtons = new View[]{b1, b2, b3, b4, b5, b6, b7, b8, b9, b00, b0};
    for (View v : mEntryButtons) {
      v.setOnClickListener(keyboardAmountListener);
    }
    bBack.setOnClickListener(keyboardDeleteListener);

    // No currency is set yet, so this lands in setNewAmount's last branch and hides the amount
    // until a currency or mode is chosen.
    setNewAmount(0L);
  }

  protected int getLayout() {
    return R.layout.keypad_view3_template;
  }

  protected int getNumPadLayout() {
    if (numpadLayoutId <= 0) {
      return R.layout.keypad_view3_numpad;
    }
    return numpadLayoutId;
  }

  protected int getHeaderLayout() {
    // Only 0 selects the default; negative values pass through and suppress the header in
    // initView.
    if (headerLayoutId == 0) {
      return R.layout.keypad_view3_header;
    }
    return headerLayoutId;
  }

  /**
   * Each digit button's label is parsed as its digit, so a non-numeric label makes Long.valueOf
   * throw.
   */
  private View.OnClickListener keyboardAmountListener = new View.OnClickListener() {

    public void onClick(View v) {
      if (v == b00) {
        perform100(mAmount);
      } else {
        String number = ((TextView) v).getText().toString();
        long longNumber = Long.valueOf(number);
        if (keypadMode == KeypadMode.QUANTITY) {
          performAddQuantity(mAmount, longNumber);
        } else if (keypadMode == KeypadMode.CURRENCY) {
          performAdd(mAmount, longNumber);
        } else if (keypadMode == KeypadMode.TEXT) {
          performAddString(number);
        } else if (keypadMode == KeypadMode.INVOICE_NUMBER) {
          performAddInvoiceNumber(number);
        } else if (keypadMode == KeypadMode.SINGLE_DIGIT_TEXT) {
          performAddString(number);
        }
      }
    }
  };

  private View.OnClickListener keyboardDeleteListener = new View.OnClickListener() {

    public void onClick(View v) {
      if (keypadMode == KeypadMode.QUANTITY || keypadMode == KeypadMode.CURRENCY) {
        performDelete(mAmount);
      } else if (keypadMode == KeypadMode.TEXT) {
        performDeleteString();
      } else if (keypadMode == KeypadMode.INVOICE_NUMBER) {
        performDeleteInvoiceNumber();
      } else if (keypadMode == KeypadMode.SINGLE_DIGIT_TEXT) {
        performDeleteSingleDigitText();
      }
    }
  };

  private void performDelete(long amount) {
    // Integer division drops the last digit, e.g. 1234 becomes 123 and 7 becomes 0.
    amount = amount / 10;
    setNewAmount(amount);
  }

  private void performDeleteString() {
    // With a null or empty buffer nothing changes and no callback fires.
    if (strAmountBuilder != null && strAmountBuilder.length() > 0) {
      strAmountBuilder.deleteCharAt(strAmountBuilder.length() - 1);
      if (mOnValueChangeListener != null) {
        mOnValueChangeListener.onValueChange(strAmountBuilder.toString(), 0);
      }
    }
  }

  private void performDeleteSingleDigitText() {
    if (strAmountBuilder != null && strAmountBuilder.length() > 0) {
      strAmountBuilder.deleteCharAt(strAmountBuilder.length() - 1);
      // Refilling with "0" keeps the text non-empty, e.g. "7" becomes "0"; mAmount is not updated
      // here.
      if (strAmountBuilder.length() == 0) {
        strAmountBuilder.append("0");
      }
      if (mOnValueChangeListener != null) {
        mOnValueChangeListener.onValueChange(strAmountBuilder.toString(), 0);
      }
    }
  }

  private void performDeleteInvoiceNumber() {
    performDeleteString();
    // Redraws the text directly, e.g. "1234-5" shows "1234-" after one delete; mAmount keeps its
    // last parsed value.
    if (strAmountBuilder != null) {
      mAmountTextView.setText(strAmountBuilder.toString());
    }
  }

  private void performAddString(String v) {
    if (strAmountBuilder == null) {
      strAmountBuilder = new StringBuilder();
    }
    // A press past the cap, or any press when maxTextLength is 0 or negative, is dropped, yet the
    // listener still fires with the unchanged text.
    if (maxTextLength > 0 && strAmountBuilder.length() < maxTextLength) {
      strAmountBuilder.append(v);
    }
    if (mOnValueChangeListener != null) {
      mOnValueChangeListener.onValueChange(strAmountBuilder.toString(), 0);
    }
  }

  private void performAddInvoiceNumber(String v) {
    if (strAmountBuilder == null) {
      strAmountBuilder = new StringBuilder();
    }
    // The 13-character limit counts the hyphen, so at most 12 digits are accepted.
    if (strAmountBuilder.length() < 13) {
      strAmountBuilder.append(v);
      // From five characters on, the hyphen is removed and reinserted after the fourth character:
      // "1234"+"5" gives "1234-5", then "1234-5"+"6" drops index 4 to "123456" and rebuilds
      // "1234-56".
      if (strAmountBuilder.length() >= 5) {
        if (strAmountBuilder.toString().contains("-")) {
          strAmountBuilder.deleteCharAt(4);
        }
        String log = strAmountBuilder.substring(0, 4);
        String num = strAmountBuilder.substring(4, strAmountBuilder.length());
        strAmountBuilder = new StringBuilder();
        strAmountBuilder.append(log);
        strAmountBuilder.append("-");
        strAmountBuilder.append(num);
      }
    }
    if (mOnValueChangeListener != null) {
      mOnValueChangeListener.onValueChange(strAmountBuilder.toString(), 0);
    }
    // Used without a null check, so this mode needs a text view from the header or
    // registerTextView.
    mAmountTextView.setText(strAmountBuilder.toString());
    mAmountTextView.setVisibility(View.VISIBLE);
    // Parsed from the digits alone; 12 digits fit in a long.
    mAmount = Long.parseLong(strAmountBuilder.toString().replace("-", ""));
  }

  public String getInvoiceNumber() {
    // Returns the displayed text with its hyphen, not mAmount.
    return mAmountTextView.getText().toString();
  }

  private void performAddQuantity(long amount, long number) {
    // Appends the digit, e.g. 6 then 3 gives 63; with mMaxQuantity 50 the listener gets (63, 50)
    // and the amount stays 6.
    amount *= 10;
    amount += number;
    if (amount > mMaxQuantity) {
      if (mQuantityListener != null) {
        mQuantityListener.onMaxQuantityExceeded(amount, mMaxQuantity);
      }
    } else {
      setNewAmount(amount);
    }
  }

  private void performAdd(long amount, long number) {
    // With the default cap, typing 9 seven times reaches exactly 9999999 and is accepted; an
    // eighth digit is ignored.
    amount *= 10;
    amount += number;

    // If below max amount
    if (amount <= mMaxAmount) {
      setNewAmount(amount);
    }
  }

  private void perform100(long amount) {
    // Shifts two places, e.g. 12 becomes 1200; quantity mode checks its own cap first and stops
    // with a callback if it is exceeded.
    amount *= 100;
    if (keypadMode == KeypadMode.QUANTITY) {
      if (amount > mMaxQuantity) {
        if (mQuantityListener != null) {
          mQuantityListener.onMaxQuantityExceeded(amount, mMaxQuantity);
        }
        return;
      } else {
        setNewAmount(amount);
      }
    }

    // If below max amount
    if (amount <= mMaxAmount) {
      setNewAmount(amount);
    }
  }

  @SuppressWarnings("deprecation")
  protected void setNewAmount(long newAmount) {
    // Currency formatting applies whenever a currency is set; otherwise the branch is chosen by
    // keypadMode.
    if (mCurrency != null) {
      mAmount = newAmount;

      String s = mCurrency.getSymbol();
      // Only the displayed string is negated; mAmount and the string passed to the listener stay
      // unsigned.
      long totalAmount = mNegativeMode ? -1 * newAmount : newAmount;
      String amountString = CurrencyUtils.longToAmountString(mCurrency, totalAmount);


      if (mAmountTextView != null) {
        mAmountTextView.setVisibility(View.VISIBLE);
        int symbolIndex = amountString.indexOf(s);

        // The span needs text after the symbol: for "$12.34" the symbol is at 0, digitLength
        // counts "12.34" as 5, and characters 1 to 6 get the span. A symbol at the very end falls
        // back to plain text.
        if (symbolIndex >= 0 && (symbolIndex + s.length()) < amountString.length()) {
          SpannableString ss = new SpannableString(amountString);
          int digitLength = amountString.replaceAll("[^0-9.,]+", "").trim().length();

          ss.setSpan(new CustomTypefaceSpan("sans-serif-light", Typeface.DEFAULT_BOLD),
              symbolIndex + s.length(), symbolIndex + s.length() + digitLength,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          mAmountTextView.setText(ss);
        } else {
          mAmountTextView.setText(amountString);
        }
        if (mAmount == 0) {
          mAmountTextView.setTextColor(mTextColorAmountZero);
        } else {
          mAmountTextView.setTextColor(mTextColorAmountNormal);
        }
      }
      if (mOnValueChangeListener != null) {
        mOnValueChangeListener.onValueChange(getAmountString(), mAmount);
      }
    } else if (keypadMode == KeypadMode.QUANTITY) {
      if (mAmountTextView != null) {
        // hide the header for keypads w/o headers
        if (headerLayoutId >= 0) {
          mAmountTextView.setVisibility(View.VISIBLE);
          mAmountTextView.setText(String.valueOf(newAmount));
        } else {
          mAmountTextView.setVisibility(View.GONE);
        }
      }
      if (mOnValueChangeListener != null) {
        mOnValueChangeListener.onValueChange(getAmountString(), newAmount);
      }
      this.mAmount = newAmount;
    } else if (this.keypadMode == KeypadMode.SINGLE_DIGIT_TEXT) {
      // Needs strAmountBuilder to exist; the buffer is replaced by the number's digits, e.g. 42
      // becomes "42".
      strAmountBuilder.delete(0, strAmountBuilder.length());
      strAmountBuilder.append(newAmount);
      mAmount = newAmount;
    } else {
      // TEXT, INVOICE_NUMBER, and CURRENCY without a currency, land here and only hide the amount
      // view.
      if (mAmountTextView != null) {
        mAmountTextView.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  public void setOnValueChangeListener(KeyPadViewInterface.OnValueChangeListener onValueChangeListener) {
    this.mOnValueChangeListener = onValueChangeListener;
  }

  @Override
  public long getAmount() {
    return mAmount;
  }

  public String getAmountString() {
    if (mCurrency != null) {
      return CurrencyUtils.longToAmountString(mCurrency, mAmount);
    } else {
      return String.valueOf(mAmount);
    }
  }

  @Override
  public void setAmount(long newAmount) {
    // Zero and positive values go through setNewAmount for the current mode.
    if (newAmount >= 0) {
      setNewAmount(newAmount);
    } else {
      throw new IllegalStateException("programmer error, must enter an amount >= 0");
    }
  }

  /**
   * Told when a quantity key press would pass the limit; the attempted value is not applied.
   */
  public interface QuantityListener {
    public void onMaxQuantityExceeded(long attemptedQuantity, long maxQuantity);
  }

  @Override
  public void setCurrency(Currency currency) {
    // Keeps the current amount and listener; only the currency and mode change.
    setShowCurrency(null, currency, null);
  }

  public void setShowCurrency(String amount, Currency currency, KeyPadViewInterface.OnValueChangeListener listener) {
    keypadMode = KeypadMode.CURRENCY;
    if (b00 != null) {
      b00.setVisibility(View.VISIBLE);
    }
    mQuantityListener = null;

    // Returns after the mode switch when the currency is unchanged, null to null included, so
    // nothing is redrawn and an amount argument is ignored.
    if (mCurrency == currency) {
      return;
    }

    // The amount carries over unconverted, e.g. 1234 stays 1234 under a new currency; with no
    // previous currency it starts at 0.
    long oldAmount = (mCurrency == null) ? 0 : getAmount();

    // A null currency keeps the current mCurrency.
    if (currency != null) {
      mCurrency = currency;
    }
    if (listener != null) {
      mOnValueChangeListener = listener;
    }
    // An amount string is stripped of symbol and grouping, then parsed with the same currency;
    // otherwise the carried-over amount is redrawn.
    setNewAmount((amount != null) ? CurrencyUtils.amountStringToLong(CurrencyUtils.stripCurrencyAndGrouping(mCurrency, amount), mCurrency) : oldAmount);
  }

  /**
   * Only stores state, so the display refreshes on the next key press. Clearing the value listener
   * leaves QuantityListener as the only report unless a listener is set afterwards.
   */
  public void setShowQuantity(int quantity, int maxValue, QuantityListener listener) {
    if (b00 != null) {
      b00.setVisibility(View.VISIBLE);
    }
    keypadMode = KeypadMode.QUANTITY;
    mCurrency = null;
    mMaxQuantity = maxValue;
    mQuantityListener = listener;
    mAmount = quantity;
    mOnValueChangeListener = null;
  }

  /**
   * strAmountBuilder is not reset, so text typed in another text mode carries over; a null
   * listener keeps the existing one.
   */
  public void setShowFiscalInvoiceNumber(KeyPadViewInterface.OnValueChangeListener listener) {
    this.keypadMode = KeypadMode.INVOICE_NUMBER;
    if (b00 != null) {
      b00.setVisibility(View.INVISIBLE);
    }
    mCurrency = null;
    if (listener != null) {
      mOnValueChangeListener = listener;
    }
  }

  public void setTextMode(String text, int maxLength, KeyPadViewInterface.OnValueChangeListener listener) {
    this.keypadMode = KeypadMode.TEXT;
    if (b00 != null) {
      b00.setVisibility(View.INVISIBLE);
    }
    mCurrency = null;
    maxTextLength = maxLength;

    // A null text keeps any existing buffer, while the listener is replaced even when null.
    if (text != null) {
      strAmountBuilder = new StringBuilder(text);
    }

    mOnValueChangeListener = listener;
  }

  @Override
  public void setTitle(String title) {
    TextView titleView = (TextView) findViewById(R.id.title);
    if (titleView == null) {
      return;
    }

    if (TextUtils.isEmpty(title)) {
      titleView.setVisibility(GONE);
    } else {
      titleView.setVisibility(VISIBLE);
      titleView.setText(title);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (View b : mEntryButtons) {
      b.setEnabled(enabled);
    }
    bBack.setEnabled(enabled);
  }

  public enum KeypadMode {
    CURRENCY,
    QUANTITY,
    TEXT,
    INVOICE_NUMBER,
    SINGLE_DIGIT_TEXT
  }

  @Override
  public void setAllowZeroValue(boolean allowZeroValue) {
    // Not currently used
  }

  @Override
  public void setNegativeMode(boolean enforceNegativeValue) {
    // Takes effect on the next setNewAmount while a currency is set.
    mNegativeMode = enforceNegativeValue;
  }

  @Override
  public void setAmountTextColor(int amountTextColorId) {
    // Passed straight to setTextColor, so this must be a resolved color value; it shows from the
    // next nonzero amount.
    this.mTextColorAmountNormal = amountTextColorId;
  }

  @Override
  public void setDeleteButtonBackground(int backgroundId) {
    // Changes the delete key's image, not its view background.
    bBack.setImageResource(backgroundId);
  }

  /**
   * Set the keypad to SINGLE_DIGIT_TEXT mode. The list of supported types are
   * limited in this mode (no "00"). The given listener will be triggered each time a change is made.
   */
  public void setSingleDigitTextMode(int initialValue, KeyPadViewInterface.OnValueChangeListener listener) {
    // setAmount runs before the mode switch, so the value is applied under the previous mode and
    // throws if negative; the buffer is rebuilt from initialValue below.
    setAmount(initialValue);
    keypadMode = KeypadMode.SINGLE_DIGIT_TEXT;
    if (b00 != null) {
      b00.setVisibility(View.INVISIBLE);
    }
    if (mViewStubHeader != null) {
      mViewStubHeader.setVisibility(View.GONE);
    }

    mOnValueChangeListener = listener;
    strAmountBuilder = new StringBuilder(String.valueOf(initialValue));
  }

  @Override
  public void registerTextView(TextView amountText) {
    mAmountTextView = amountText;
  }

  @Override
  public void setMaxAmount(Long maxAmount) {
    // Null keeps the current cap; a new cap limits later key presses only, not the current amount.
    if (maxAmount != null) {
      mMaxAmount = maxAmount;
    }
  }

}
