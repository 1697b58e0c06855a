/*
 * FrameLayout base for filter summary views; every constructor ends in init, which inflates the
 * subclass's layout from getLayoutId into this view.
 */
package com.calvotro.common.appcompat.filters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class FilterSummaryView<T extends Filter> extends FrameLayout implements FilterDisplayViewInterface<T> {
  public FilterSummaryView(Context context) {
    this(context, null);
  }
  
  public FilterSummaryView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public FilterSummaryView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }
  
  /**
   * Called from the constructor, so getLayoutId runs before subclass fields are initialized.
   */
  protected void init() {
    inflate(getContext(), getLayoutId(), this);
  }
  
  public abstract int getLayoutId();
}
