/*
 * A two-button on/off switch: an off button followed by an on button, where clicking either sets
 * the checked state. The selected side gets the primary background and white text, and the other
 * side the default background and black text. setChecked is the single path that changes state; it
 * restyles both buttons and notifies the listener. onMeasure then widens the narrower button so
 * both halves match.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.R;

public class CustomSwitchView extends LinearLayout implements Checkable {

  private TextView btnOn, btnOff;
  private boolean isChecked = false;

  private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

  public CustomSwitchView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public CustomSwitchView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public CustomSwitchView(Context context) {
    super(context);
    init(context);
  }

  private void init(Context context) {
    btnOn = new Button(context);
    btnOff = new Button(context);

    LayoutParams param;
    addView(btnOff);
    param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // A negative left margin of 10 dp pulls the on button over the off button so the two
    // backgrounds overlap; at a density of 2 this is -20 pixels.
    int margin =
        -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources()
            .getDisplayMetrics());
    param.setMargins(margin, 0, 0, 0);
    addView(btnOn, param);

    btnOff.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View button) {
        setChecked(false);
      }
    });

    btnOn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View button) {
        setChecked(true);
      }
    });

    // Styles both buttons for the initial unchecked state.
    updateDrawablesInternal();
  }

  public void setTextOn(String text) {
    btnOn.setText(text);
    // Clearing the minimum width lets the button shrink to its new text; onMeasure then equalises
    // the widths again.
    btnOn.setMinWidth(0);
  }

  public void setTextOff(String text) {
    btnOff.setText(text);
    btnOff.setMinWidth(0);
  }

  @Override
  public void setChecked(boolean checked) {
    // Setting the current value again does nothing, so the listener hears only real changes.
    if (isChecked() != checked) {
      isChecked = checked;
      updateDrawablesInternal();
      if (onCheckedChangeListener != null) {
        // The listener gets null as the button argument because this view is not a CompoundButton.
        onCheckedChangeListener.onCheckedChanged(null, isChecked);
      }
    }
  }

  private void updateDrawablesInternal() {
    Drawable dOn = getContext().getResources().getDrawable(R.drawable.btn_primary_holo_light);
    Drawable dOff = getContext().getResources().getDrawable(R.drawable.btn_default_holo_light);

    btnOn.setBackground(isChecked ? dOn : dOff);
    btnOff.setBackground(isChecked ? dOff : dOn);

    btnOn.setTextColor(isChecked ? Color.WHITE : Color.BLACK);
    btnOff.setTextColor(isChecked ? Color.BLACK : Color.WHITE);

    requestLayout();
  }

  @Override
  public boolean isChecked() {
    return isChecked;
  }

  @Override
  public void toggle() {
    setChecked(!isChecked());
  }

  public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
    onCheckedChangeListener = listener;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The first measure gives each button its natural width.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    /* The buttons may not exist yet when onMeasure is called */
    if (btnOn == null || btnOff == null) {
      return;
    }
    // When the widths differ, both buttons get the larger width as their minimum and the layout is
    // measured again. For example, 80 and 120 pixels both become 120. The getWidth check also
    // catches widths left over from an earlier layout.
    if (btnOn.getMeasuredWidth() != btnOff.getMeasuredWidth()
        || btnOn.getWidth() != btnOff.getWidth()) {
      int width = Math.max(btnOn.getMeasuredWidth(), btnOff.getMeasuredWidth());
      btnOn.setMinWidth(width);
      btnOff.setMinWidth(width);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
