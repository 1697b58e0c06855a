/*
 * KeyPadView3 variant that returns the plain numpad layout and a header layout of -1.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.util.AttributeSet;

import com.calvotro.common.R;

/**
 * This subclass of {@link KeyPadView3} does not display the header.
 */
public class NumPad extends KeyPadView3 {
  private static final String TAG = NumPad.class.getSimpleName();

  public NumPad(Context context) {
    super(context);
  }

  public NumPad(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NumPad(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected int getNumPadLayout() {
    return R.layout.numpad;
  }

  @Override
  protected int getHeaderLayout() {
    // Negative, so initView's headerId >= 0 check skips inflating the header stub.
    return -1;
  }

}
