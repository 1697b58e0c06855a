/*
 * Variant of the KeyPadView3 keypad that returns a fixed number-pad layout and its own header
 * layout. The parent's constructor inflates both through the two overridden getters. It also wraps
 * an older listener type in the KeyPadViewInterface listener, and switches the delete key between
 * two images.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.util.AttributeSet;

import com.calvotro.common.R;

public class KeyPadView2 extends KeyPadView3 {

  public KeyPadView2(Context context) {
    super(context);
  }

  public KeyPadView2(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public KeyPadView2(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected int getNumPadLayout() {
    // Called from the superclass constructor during initView, so it returns a constant and ignores
    // the keypad_view_numpad attribute.
    return R.layout.numpad;
  }

  @Override
  protected int getHeaderLayout() {
    return R.layout.keypad_view2_header;
  }

  /**
   * @deprecated use {@link #setOnValueChangeListener(com.calvotro.common.views.KeyPadViewInterface.OnValueChangeListener)} instead
   */
  @Deprecated
  public void setOnValueChangeListener(final OnValueChangeListener onValueChangeListener) {
    setOnValueChangeListener(new KeyPadViewInterface.OnValueChangeListener() {
      @Override
      public void onValueChange(String value, long amount) {
        // The null check sits inside the wrapper, so passing null installs a wrapper that does
        // nothing instead of clearing the listener.
        if (onValueChangeListener != null) {
          onValueChangeListener.onValueChange(value, amount);
        }
      }
    });
  }

  public void setDeleteKeyBlack(boolean isBlack) {
    // true selects keypad_selector_delete, false selects the red variant.
    setDeleteButtonBackground(isBlack ? R.drawable.keypad_selector_delete : R.drawable.keypad_selector_delete_red);
  }

  /**
   * @deprecated use {@link com.calvotro.common.views.KeyPadViewInterface.OnValueChangeListener} instead
   */
  @Deprecated
  public interface OnValueChangeListener {
    void onValueChange(String value, long amount);
  }
}
