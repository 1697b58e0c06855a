/*
 * An image-based check box with three states: -1 unchecked, 1 checked and 0 indeterminate.
 * setState is the one place state is stored. It rejects other values, switches between the
 * indeterminate and normal check backgrounds, refreshes the drawable state so the checked flag
 * reaches the drawable, and notifies the listener. A click toggles before the regular click
 * handling runs.
 */
package com.calvotro.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.calvotro.common.R;

public class IndeterminateCheckBox extends ImageView implements Checkable {

  public interface StateChangeListener {
    public void onStateChanged(int state);
  }

  private int state = -1;
  private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

  private StateChangeListener listener;

  public IndeterminateCheckBox(Context context) {
    this(context, null);
  }

  public IndeterminateCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public IndeterminateCheckBox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    state = -1;
    refreshDrawableInternal();
  }

  @Override
  public boolean performClick() {
    toggle();
    return super.performClick();
  }

  @Override
  public int[] onCreateDrawableState(int extraSpace) {
    // Reserves one extra slot so the checked state can be merged in without overflowing the array.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (isChecked()) {
      mergeDrawableStates(drawableState, CHECKED_STATE_SET);
    }
    return drawableState;
  }

  public void setState(int state) {
    // An unchanged state returns early, so the listener never hears repeats.
    if (this.state == state) return;
    if (state != 1 && state != -1 && state != 0) {
      throw new IllegalArgumentException("unsupported state");
    }
    this.state = state;
    refreshDrawableInternal();
    if (listener != null) {
      listener.onStateChanged(this.state);
    }
  }

  private void refreshDrawableInternal() {

    if (state == 0) {
      setBackground(getContext().getResources().getDrawable(R.drawable.btn_check_indeterminate));
    } else {
      setBackground(getContext().getResources().getDrawable(R.drawable.btn_check_holo_light));
    }
    refreshDrawableState();
  }

  public void setListener(StateChangeListener l) {
    this.listener = l;
  }

  @Override
  public void setChecked(boolean checked) {
    setState(checked ? 1 : -1);
  }

  @Override
  public boolean isChecked() {
    return state == 1;
  }

  @Override
  public void toggle() {
    // Indeterminate always advances to checked; otherwise checked and unchecked alternate, so
    // clicking never returns the box to indeterminate.
    if (isIndeterminate()) {
      setState(1);
    } else {
      setState(isChecked() ? -1 : 1);
    }
  }

  public boolean isIndeterminate() {
    return state == 0;
  }

  public int getState() {
    return state;
  }
}
