package com.calvotro.common2;

/**
 * Told when a CommonActivity has finished its setup (employee, merchant, permissions).
 */
public interface OnSetupCompleteListener {
  void onSetupComplete();
}
