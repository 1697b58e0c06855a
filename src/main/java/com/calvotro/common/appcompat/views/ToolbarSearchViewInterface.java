package com.calvotro.common.appcompat.views;

import android.text.TextWatcher;

/**
 * A search box in the toolbar: its hint, its text (the query) and who hears the text change.
 */
public interface ToolbarSearchViewInterface {
  void setHint(String hint);

  void setTextChangedListener(TextWatcher textChangedListener);

  void setQuery(String query);

  String getQuery();
}
