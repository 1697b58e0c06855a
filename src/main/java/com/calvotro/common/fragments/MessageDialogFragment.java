/*
 * Builds a plain alert with a title, a message and an OK button that only dismisses it.
 * newInstance stores both texts, and onCreateDialog reads them back.
 */
package com.calvotro.common.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A message with a title and an OK button.
 */
public class MessageDialogFragment extends DialogFragment {
  private static final String ARG_TITLE = "title";
  private static final String ARG_MESSAGE = "message";

  public static MessageDialogFragment newInstance(String title, String message) {
    MessageDialogFragment fragment = new MessageDialogFragment();
    // The texts go into the arguments, not fields, because the framework restores arguments when
    // it recreates the fragment.
    Bundle args = new Bundle();
    args.putString(ARG_TITLE, title);
    args.putString(ARG_MESSAGE, message);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(getArguments().getString(ARG_TITLE))
        .setMessage(getArguments().getString(ARG_MESSAGE))
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
