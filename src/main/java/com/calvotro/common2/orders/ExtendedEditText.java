package com.calvotro.common2.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that says when the user closes the soft keyboard with the back key while it has focus.
 */
public class ExtendedEditText extends EditText {

  public interface KeyboardClosedListener {
    void onKeyboardClosed(ExtendedEditText v);
  }

  private KeyboardClosedListener keyboardClosedListener;

  public ExtendedEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setKeyboardClosedListener(KeyboardClosedListener listener) {
    keyboardClosedListener = listener;
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && keyboardClosedListener != null) {
      keyboardClosedListener.onKeyboardClosed(this);
    }
    return super.onKeyPreIme(keyCode, event);
  }
}
