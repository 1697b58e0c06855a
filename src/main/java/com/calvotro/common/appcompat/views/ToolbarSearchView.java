/*
 * Wraps an AutoCompleteTextView search box and a search icon, choosing the inflated layout and its
 * decoration from an integer style fixed at construction. initViews runs once from the constructor
 * chain. It inflates the layout, adjusts the card for style 2, clears the background for style 3,
 * and wires a watcher that keeps a right-side close drawable in step with the text. Callers attach
 * one extra TextWatcher at a time through setTextChangedListener. Tapping the close drawable
 * clears the text when the text view supports right-drawable clicks.
 */
package com.calvotro.common.appcompat.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvotro.common.appcompat.R;

/**
 * ToolbarSearchView
 *
 * Search view handling the UI interactions of a search box.
 *
 * Can be initialized with style 1 (default style),
 * style 2 (search text inside a card view) or
 * style 3 (search text without background).
 *
 * Has the following optional capabilities:
 *
 * - Toggle on/off the search icon before the search text
 * - Toggle on/off the close button at the end of the search text (default: on)
 */
public class ToolbarSearchView extends RelativeLayout implements ToolbarSearchViewInterface {

  /**
   * Use {@link CustomAppCompatAutoCompleteTextView} to provide onRightDrawable(close button) clicked call-back.
   */
  private AutoCompleteTextView autoCompleteTextView;
  private View searchIconView;
  /**
   * Style 1, 2 or 3; any other value gets the default layout with no extra decoration.
   */
  private int mStyle;

  /**
   * The caller's watcher that is currently attached, remembered so the next setTextChangedListener
   * can detach it.
   */
  private TextWatcher textChangedListener;
  /**
   * Combined with non-empty text to decide whether the close drawable shows.
   */
  private boolean closeIconEnabled = true;

  /**
   * Context-only construction ends up with style 1 and defStyle 0 through the chained
   * constructors.
   */
  public ToolbarSearchView(Context context) {
    this(context, 1);
  }

  public ToolbarSearchView(Context context, int style) {
    this(context, null, style);
  }

  public ToolbarSearchView(Context context, AttributeSet attrs, int style) {
    this(context, attrs, 0, style);
  }

  public ToolbarSearchView(Context context, AttributeSet attrs, int defStyle,
      int style) {
    super(context, attrs, defStyle);
    mStyle = style;
    initViews(context);
  }

  protected void initViews(Context context) {
    // Only style 2 uses the card layout; styles 1 and 3 share the default one.
    int viewId = mStyle == 2 ? R.layout.toolbar_search_view_search_box_style :
                 R.layout.toolbar_search_view;
    View view = LayoutInflater.from(context).inflate(viewId, this, true);

    if (mStyle == 2) {
      CardView cardView = (CardView) view.findViewById(R.id.search_box_card_view);
      // From Lollipop on, the card gets margins equal to its rounded elevation, so an elevation of
      // 4.0 leaves 4 px on each side. Older versions instead take the elevation from the
      // search_box_card_elevation dimension.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        int elevation = Math.round(cardView.getCardElevation());
        LinearLayout.LayoutParams layoutParams = new LinearLayout
           .LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(elevation, elevation, elevation, elevation);
        cardView.setLayoutParams(layoutParams);
      }else {
        cardView.setCardElevation(getResources().getDimension(R.dimen.search_box_card_elevation));
      }
    }

    autoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.custom_search_text);
    searchIconView = view.findViewById(R.id.custom_search_icon);
    // Brings the close drawable in line with the starting text and flag before any typing.
    updateCloseIconVisibility();

    if (mStyle == 3) {
      // Remove default underline
      autoCompleteTextView.setBackgroundColor(Color.TRANSPARENT);
    }

    // This internal watcher is never removed, so it runs alongside whatever setTextChangedListener
    // installs.
    autoCompleteTextView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

      }

      @Override
      public void onTextChanged(CharSequence s, int i, int i2, int i3) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        updateCloseIconVisibility();
      }
    });

    // Only the custom subclass gets a click handler for the right drawable; a plain
    // AutoCompleteTextView shows the drawable but gets no handling here.
    if(autoCompleteTextView instanceof CustomAppCompatAutoCompleteTextView) {
      CustomAppCompatAutoCompleteTextView customTextView = (CustomAppCompatAutoCompleteTextView)autoCompleteTextView;
      customTextView.setRightDrawableOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clear text if close button is clicked
          if(autoCompleteTextView.getText().length() > 0) {
            autoCompleteTextView.setText("");
          }
        }
      });
    }
  }

  public AutoCompleteTextView getAutoCompleteTextView() {
    return autoCompleteTextView;
  }

  @Override
  public void setHint(String hint) {
    autoCompleteTextView.setHint(hint);
  }

  @Override
  public void setTextChangedListener(TextWatcher textChangedListener) {
    // Detaching the previous caller watcher first keeps only one attached.
    if (this.textChangedListener != null) {
      autoCompleteTextView.removeTextChangedListener(this.textChangedListener);
    }
    autoCompleteTextView.addTextChangedListener(textChangedListener);
    this.textChangedListener = textChangedListener;
  }

  @Override
  public void setQuery(String query) {
    autoCompleteTextView.setText(query);
  }

  @Override
  public String getQuery() {
    return autoCompleteTextView.getText().toString();
  }

  public void setSearchIconEnabled(boolean isEnabled) {
    searchIconView.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
  }

  public void setCloseIconEnabled(boolean isEnabled) {
    closeIconEnabled = isEnabled;
    updateCloseIconVisibility();
  }

  /**
   * Index 2 of getCompoundDrawables is the right drawable. The early return skips the call when
   * its presence already matches, e.g. text "ab", close enabled, drawable set. Otherwise it sets
   * or removes ic_menu_close_24dp, leaving the other sides null.
   */
  private void updateCloseIconVisibility() {
    boolean shouldShowCloseIcon = autoCompleteTextView.getText().length() > 0 && closeIconEnabled;
    if ((autoCompleteTextView.getCompoundDrawables()[2] != null && shouldShowCloseIcon)
        || autoCompleteTextView.getCompoundDrawables()[2] == null && !shouldShowCloseIcon) {
      return;
    } else {
      autoCompleteTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
              shouldShowCloseIcon
                      ? getResources().getDrawable(R.drawable.ic_menu_close_24dp) : null, null);
    }
  }
}
