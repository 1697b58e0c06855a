/*
 * A compound button that toggling can check but never uncheck, which reports its own class name to
 * accessibility and can shrink its text to fit its width. The constructors chain to the
 * three-argument one, and initialize captures a paint copy and the starting text size. When
 * resizing is on, the measure, text-change and size-change hooks pass that snapshot and a width to
 * FontFitTextView.refitText.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;

import com.calvotro.common.R;

public class CheckedButton extends CompoundButton {

  private Paint mTestPaint;
  private float mInitialTextSize;
  private boolean mIsResizeFontToFit;

  public CheckedButton(Context context) {
    this(context, null);
    initialize();
  }

  public CheckedButton(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.checkedButtonStyle);
    initialize();
  }

  public CheckedButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize();
  }

  /**
   * Keeps a separate Paint and the construction-time text size, so refitText receives that size
   * rather than the current one.
   */
  private void initialize() {
    // Copy old Paint object.
    mTestPaint = new Paint();
    mTestPaint.set(this.getPaint());
    mInitialTextSize = this.getTextSize();
  }

  /**
   * Only toggles from a non-checked state to a checked state; a checked button cannot be
   * unchecked by toggling it.
   */
  @Override
  public void toggle() {
    if (!isChecked()) {
      super.toggle();
    }
  }

  @Override
  public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
    super.onInitializeAccessibilityEvent(event);
    // Reporting this class's name lets accessibility services see the concrete widget type instead
    // of the name the superclass sets.
    event.setClassName(CheckedButton.class.getName());
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    info.setClassName(CheckedButton.class.getName());
  }

  /**
   * Only stores the flag; the text is refitted on the next measure, text change or width change.
   */
  public void setResizeFontToFit(boolean isResizeFontToFit) {
    mIsResizeFontToFit = isResizeFontToFit;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (mIsResizeFontToFit) {
      // Uses the width offered by the parent's measure spec, because the view's own width may not
      // be set yet on a first measure.
      int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
      FontFitTextView.refitText(this, mTestPaint, getText().toString(), mInitialTextSize,
          parentWidth);
    }
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int before, int count) {
    if (mIsResizeFontToFit) {
      FontFitTextView.refitText(this, mTestPaint, getText().toString(), mInitialTextSize,
          this.getWidth());
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // Height-only changes skip the refit, since only the width is passed to it.
    if (w != oldw && mIsResizeFontToFit) {
      FontFitTextView.refitText(this, mTestPaint, getText().toString(), mInitialTextSize, w);
    }
  }
}
