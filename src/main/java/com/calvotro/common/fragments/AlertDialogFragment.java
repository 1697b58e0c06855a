package com.calvotro.common.fragments;

/**
 * An alert shown as a dialog fragment reports what the user did to its activity through this listener:
 * the request code the dialog was opened with, the fragment's tag, and the button or list position chosen.
 */
public class AlertDialogFragment {

  public interface AlertDialogFragmentListener {
    void onAlertDialogFragmentListClick(int requestCode, String tag, int position);

    void onAlertDialogFragmentButtonClick(int requestCode, String tag, int buttonId);

    void onAlertDialogFragmentDismiss(int requestCode, String tag);
  }
}
