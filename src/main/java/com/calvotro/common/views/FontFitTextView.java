package com.calvotro.common.views;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks a text view's font until its text fits on one line of the given width.
 */
public class FontFitTextView {
  private static final float MIN_TEXT_SIZE = 2f;
  private static final float PRECISION = 0.5f;

  private FontFitTextView() {
  }

  /**
   * Sets the largest text size, at most maxTextSize (pixels), at which text fits the width less the
   * view's padding. No room (not laid out yet) changes nothing. testPaint is used for
   * measuring and left at the chosen size.
   */
  public static void refitText(TextView view, Paint testPaint, String text, float maxTextSize, int width) {
    int available = width - view.getPaddingLeft() - view.getPaddingRight();
    if (available <= 0) {
      return;
    }
    float lo = MIN_TEXT_SIZE;
    float hi = maxTextSize;
    testPaint.setTextSize(hi);
    if (testPaint.measureText(text) > available) {
      while (hi - lo > PRECISION) {
        float size = (lo + hi) / 2;
        testPaint.setTextSize(size);
        if (testPaint.measureText(text) > available) {
          hi = size;
        } else {
          lo = size;
        }
      }
      hi = lo;
    }
    testPaint.setTextSize(hi);
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, hi);
  }
}
