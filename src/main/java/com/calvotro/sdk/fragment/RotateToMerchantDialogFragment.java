/*
 * Stores the instruction text in its arguments and records the screen orientation in onCreate. It
 * dismisses itself on a tap of the root view, or when a configuration change reports an
 * orientation other than the recorded one.
 */
package com.calvotro.sdk.fragment;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvotro.android.sdk.R;

/**
 * Dialog asking the customer to turn the screen back to the merchant; it goes away when the screen turns
 * (a configuration change) or on a tap.
 */
public class RotateToMerchantDialogFragment extends DialogFragment {

  private static final String ARG_INSTRUCTIONS = "instructions";

  /**
   * The orientation at creation, the baseline onConfigurationChanged compares against.
   */
  private int orientation;

  public static RotateToMerchantDialogFragment newInstance(String instructions) {
    RotateToMerchantDialogFragment fragment = new RotateToMerchantDialogFragment();
    Bundle args = new Bundle();
    args.putString(ARG_INSTRUCTIONS, instructions);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, R.style.DialogThemeNoWindow);
    orientation = getResources().getConfiguration().orientation;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.rotate_to_merchant_dialog_fragment, container, false);
    ((TextView) view.findViewById(R.id.rotateInstructions)).setText(getArguments().getString(ARG_INSTRUCTIONS));
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    return view;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Configuration changes that keep the orientation, such as a keyboard change, leave the dialog
    // up.
    if (newConfig.orientation != orientation) {
      // Allowing state loss avoids the exception dismiss throws when the change arrives after the
      // state was saved.
      dismissAllowingStateLoss();
    }
  }
}
