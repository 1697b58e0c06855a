package com.calvotro.common.activities;

/**
 * A fragment of a CommonActivity's stack that is told each time it becomes the top one again.
 */
public interface ShowableFragment {
  void onShow();
}
