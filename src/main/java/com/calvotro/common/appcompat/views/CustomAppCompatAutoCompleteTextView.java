/*
 * Makes a tap on the right-hand drawable of an auto-complete box act as a click: onTouchEvent
 * checks where the finger lifts and, if a listener is set, passes that tap to it and consumes the
 * event, while every other touch goes to the normal text handling.
 */
package com.calvotro.common.appcompat.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An auto-complete text view that reports a tap on its right-hand drawable (such as a close button).
 */
public class CustomAppCompatAutoCompleteTextView extends AppCompatAutoCompleteTextView {
  private View.OnClickListener rightDrawableOnClickListener;

  public CustomAppCompatAutoCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setRightDrawableOnClickListener(View.OnClickListener listener) {
    rightDrawableOnClickListener = listener;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Index 2 of getCompoundDrawables is the right drawable. With width 400, right padding 10 and
    // a 40-wide drawable, a lift at x >= 350 counts as a hit.
    Drawable right = getCompoundDrawables()[2];
    if (right != null && rightDrawableOnClickListener != null && event.getAction() == MotionEvent.ACTION_UP
        && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
      rightDrawableOnClickListener.onClick(this);
      return true;
    }
    return super.onTouchEvent(event);
  }
}
