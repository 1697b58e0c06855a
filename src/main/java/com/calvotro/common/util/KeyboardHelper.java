/*
 * Shows and hides the soft keyboard through the activity's InputMethodManager. Hiding needs a
 * window token, which is taken from the given view or else from the activity's focused view.
 */
package com.calvotro.common.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {
  private final Activity activity;

  public KeyboardHelper(Activity activity) {
    this.activity = activity;
  }

  /**
   * Focus is requested before showing, since the keyboard attaches to the focused view. A null
   * view does nothing.
   */
  public static void showKeyboard(View v, Activity activity) {
    if (v != null) {
      v.requestFocus();
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  public void hideKeyboard(View v) {
    hideKeyboard(v, activity);
  }

  /**
   * Falls back to the activity's focused view when v is null or not attached to a window. If
   * neither yields a token, nothing is hidden.
   */
  public static void hideKeyboard(View v, Activity activity) {
    IBinder token = null;

    if (v != null) {
      token = v.getWindowToken();
    }

    if (token == null) { //try to get token !!
      // getCurrentFocus may return null if the current focus is not in this Activity's UI
      View focus = activity.getCurrentFocus();

      if (focus != null) {
        token = focus.getWindowToken();
      }
    }

    if (token != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      // Flags 0 hide the keyboard whether it was shown implicitly or explicitly.
      imm.hideSoftInputFromWindow(token, 0);
    }
  }
  
}
