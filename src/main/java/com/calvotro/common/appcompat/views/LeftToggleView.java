/*
 * Shows a title, an optional subtitle and a SwitchCompat in one row, with the starting texts and
 * checked state taken from ToggleAttrs XML attributes. Each constructor reads the attributes into
 * fields and inflates the child layout into this view. onFinishInflate later pushes those fields
 * into the children. A click anywhere on the row flips the switch through toggle().
 */
package com.calvotro.common.appcompat.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.appcompat.R;

public class LeftToggleView extends LinearLayout {

  SwitchCompat leftToggle;
  TextView title;
  TextView subTitle;

  /**
   * Attribute values are kept until onFinishInflate applies them; a null title or subtitle leaves
   * the layout's text as it is.
   */
  private boolean switchValue = false;

  private String titleParam = null;
  private String subTitleParam = null;

  public LeftToggleView(Context context) {
    super(context);
    getValueFromStyleAndInflate(context, null);
  }

  public LeftToggleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    getValueFromStyleAndInflate(context, attrs);
  }

  public LeftToggleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    getValueFromStyleAndInflate(context, attrs);
  }

  private void getValueFromStyleAndInflate(Context context, AttributeSet attrs) {
    // Without attrs, as when built in code, the defaults above stand. The TypedArray is recycled
    // in finally so it is released even if a read throws.
    if(attrs != null) {
      TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToggleAttrs, 0, 0);

      try {
        titleParam = a.getString(R.styleable.ToggleAttrs_title_text);
        subTitleParam = a.getString(R.styleable.ToggleAttrs_subtitle_text);
        switchValue = a.getBoolean(R.styleable.ToggleAttrs_toggle_value, false);
      } finally {
        a.recycle();
      }
    }

    // Inflation must come first, because the findViewById lookups below find nothing before the
    // layout is attached.
    inflate(getContext(), R.layout.left_toggle, this);
    title = (TextView) findViewById(R.id.left_toggle_title);
    subTitle = (TextView) findViewById(R.id.left_toggle_desc);
    leftToggle = (SwitchCompat) findViewById(R.id.left_toggle);

    this.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toggle();
      }
    });

  }

  @Override
  protected void onFinishInflate () {
    super.onFinishInflate();
    if(titleParam != null) {
      setTitle(titleParam);
    }
    if(subTitleParam != null) {
      setSubTitle(subTitleParam);
    }
    // Applied unconditionally, so without toggle_value the switch starts unchecked.
    setLeftToggle(switchValue);
  }

  public void setLeftToggle(boolean isOn) {
    leftToggle.setChecked(isOn);
  }

  public void toggle() {
    this.leftToggle.setChecked(!this.leftToggle.isChecked());
  }

  public boolean getToggleValue() {
    return this.leftToggle.isChecked();
  }

  public void setTitle(String titleText) {
    this.title.setText(titleText);
  }

  public void setSubTitle(String subTitleText) {
    // Setting any subtitle, even an empty one, also forces it visible.
    this.subTitle.setVisibility(View.VISIBLE);
    this.subTitle.setText(subTitleText);
  }

}
