/*
 * Runs a numeric PIN pad. onCreateView inflates the layout, builds one box per PIN digit and wires
 * the ten digit buttons and back. Each digit is appended to a shared buffer and the boxes are
 * redrawn with dots. When the buffer reaches maxLength, onPinEntered receives the PIN. Subclasses
 * judge it and may call showError, which with lockout on counts failures and then blocks input
 * while a main-thread handler counts the lock down on the error view. View fields are nulled in
 * onDestroyView, so methods that touch views check them first.
 */
package com.calvotro.common.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvotro.common.R;

/**
 * A PIN pad. Digits fill one box each (R.layout.pin_dialog_text_view in R.id.textViewContainer); once the
 * PIN has its full length it goes to onPinEntered. Subclasses check it and call showError or go on.
 * <p>
 * With lockout on errors, the fifth error in a row locks the pad for 30 seconds (the error text counts them
 * down); resetLockout ends that. The pad can also show which other ways to authenticate are open (card
 * swipe, fingerprint) in R.id.alternativeAuths.
 */
public class PinFragment extends Fragment {

  /**
   * Position i holds the button for digit i; onCreateView derives each digit's char from its
   * index.
   */
  private static final int[] DIGIT_BUTTONS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
      R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
  static final int LOCKOUT_ERRORS = 5;
  static final long LOCKOUT_MILLIS = 30000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final StringBuilder pin = new StringBuilder();
  private int maxLength;
  private boolean lockoutOnErrors;
  private int errorCount;
  /**
   * The elapsedRealtime deadline of the lockout. 0 means unlocked, because elapsedRealtime is
   * never below it.
   */
  private long lockedUntil;
  private boolean authAltSwipe;
  private boolean authAltFingerprint;

  private TextView titleView;
  private TextView errorView;
  private ViewGroup pinBoxes;
  private View rootView;

  private final Runnable lockoutTick = new Runnable() {
    @Override
    public void run() {
      showLockout();
    }
  };

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
    // Before the view exists only the length is stored and onCreateView builds the boxes;
    // afterwards the boxes are rebuilt at once.
    if (pinBoxes != null) {
      addPinBoxes(LayoutInflater.from(getActivity()));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.pin_dialog_fragment, container, false);
    titleView = (TextView) rootView.findViewById(R.id.title);
    errorView = (TextView) rootView.findViewById(R.id.errorText);
    pinBoxes = (ViewGroup) rootView.findViewById(R.id.textViewContainer);
    addPinBoxes(inflater);

    for (int digit = 0; digit < DIGIT_BUTTONS.length; digit++) {
      // A final copy of the digit for the listener: '0' + 3 gives '3'.
      final char c = (char) ('0' + digit);
      rootView.findViewById(DIGIT_BUTTONS[digit]).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onDigit(c);
        }
      });
    }
    rootView.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (pin.length() > 0) {
          pin.setLength(pin.length() - 1);
          updatePinBoxes();
        }
      }
    });
    updateAuthAlternatives();
    // lockedUntil outlives the view, so a view recreated during a lockout resumes the countdown.
    if (isLockedOut()) {
      showLockout();
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    // Stops the countdown so lockoutTick does not run against a destroyed view.
    handler.removeCallbacks(lockoutTick);
    rootView = null;
    titleView = null;
    errorView = null;
    pinBoxes = null;
    super.onDestroyView();
  }

  private void addPinBoxes(LayoutInflater inflater) {
    pinBoxes.removeAllViews();
    for (int i = 0; i < maxLength; i++) {
      inflater.inflate(R.layout.pin_dialog_text_view, pinBoxes, true);
    }
    updatePinBoxes();
  }

  private void updatePinBoxes() {
    if (pinBoxes == null) {
      return;
    }
    // Boxes below the PIN length show a bullet and the rest stay blank: with 2 of 4 digits, two
    // dots and two blanks.
    for (int i = 0; i < pinBoxes.getChildCount(); i++) {
      ((TextView) pinBoxes.getChildAt(i)).setText(i < pin.length() ? "\u2022" : "");
    }
  }

  private void onDigit(char digit) {
    // Digits are ignored while locked out or once the PIN is full, so a full PIN takes no more
    // digits until it is cleared.
    if (isLockedOut() || pin.length() >= maxLength) {
      return;
    }
    pin.append(digit);
    updatePinBoxes();
    if (pin.length() >= maxLength) {
      onPinEntered(pin.toString());
    }
  }

  /**
   * Called with the PIN once it has its full length. This clears the pad for the next attempt; subclasses
   * check the PIN.
   */
  protected void onPinEntered(String pin) {
    clearPin();
  }

  public void clearPin() {
    pin.setLength(0);
    updatePinBoxes();
  }

  public void showTitle(String title) {
    titleView.setText(title);
    titleView.setVisibility(View.VISIBLE);
  }

  public void showError(int resId) {
    showError(getString(resId));
  }

  public void showError(int resId, Object... formatArgs) {
    showError(getString(resId, formatArgs));
  }

  public void showError(String message) {
    // errorCount rises only with lockout on. On the fifth call it resets, a 30 s deadline is set,
    // the pad is cleared and the countdown shows instead of the message.
    if (lockoutOnErrors && ++errorCount >= LOCKOUT_ERRORS) {
      errorCount = 0;
      lockedUntil = SystemClock.elapsedRealtime() + LOCKOUT_MILLIS;
      clearPin();
      showLockout();
      return;
    }
    if (errorView != null) {
      errorView.setText(message);
      errorView.setVisibility(View.VISIBLE);
    }
  }

  public void clearError() {
    // While locked out, the countdown text stays up even if a caller clears errors.
    if (errorView != null && !isLockedOut()) {
      errorView.setVisibility(View.INVISIBLE);
    }
  }

  public void setLockoutOnErrors(boolean lockoutOnErrors) {
    this.lockoutOnErrors = lockoutOnErrors;
  }

  /** Forgets the errors so far and unlocks the pad. */
  public void resetLockout() {
    errorCount = 0;
    lockedUntil = 0;
    handler.removeCallbacks(lockoutTick);
    clearError();
  }

  private boolean isLockedOut() {
    return SystemClock.elapsedRealtime() < lockedUntil;
  }

  private void showLockout() {
    if (errorView == null) {
      return;
    }
    long remaining = lockedUntil - SystemClock.elapsedRealtime();
    if (remaining <= 0) {
      errorView.setVisibility(View.INVISIBLE);
      return;
    }
    // Rounds up to whole seconds: 29001 ms left shows 30, and 1 ms shows 1.
    int seconds = (int) ((remaining + 999) / 1000);
    errorView.setText(getResources().getQuantityString(R.plurals.pinLockout, seconds, seconds));
    errorView.setVisibility(View.VISIBLE);
    handler.removeCallbacks(lockoutTick);
    // The next tick comes at most a second later, and sooner near the end. The last tick finds
    // remaining <= 0 and hides the text.
    handler.postDelayed(lockoutTick, Math.min(remaining, 1000));
  }

  /** Shows whether an employee card swipe is also accepted. */
  public void setAuthAltSwipe(boolean enabled) {
    authAltSwipe = enabled;
    updateAuthAlternatives();
  }

  /** Shows whether a fingerprint is also accepted. */
  public void setAuthAltFingerprint(boolean enabled) {
    authAltFingerprint = enabled;
    updateAuthAlternatives();
  }

  private void updateAuthAlternatives() {
    if (rootView == null) {
      return;
    }
    // The block shows if either alternative is on; each icon and its separator follow their own
    // flag.
    rootView.findViewById(R.id.alternativeAuths).setVisibility(authAltSwipe || authAltFingerprint ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.authCardIcon).setVisibility(authAltSwipe ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.authSeparator0).setVisibility(authAltSwipe ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.authFingerprintIcon).setVisibility(authAltFingerprint ? View.VISIBLE : View.GONE);
    rootView.findViewById(R.id.authSeparator1).setVisibility(authAltFingerprint ? View.VISIBLE : View.GONE);
  }
}
