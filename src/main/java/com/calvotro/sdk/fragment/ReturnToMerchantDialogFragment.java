/*
 * Carries its texts and optional image in the argument bundle the factories set, so they survive
 * re-creation of the fragment. onCreate picks an untitled dialog theme, and onCreateView fills the
 * layout from the arguments and makes a tap on the root view dismiss it. onDismiss then tells the
 * activity.
 */
package com.calvotro.sdk.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvotro.android.sdk.R;

/**
 * Full-screen dialog asking the customer to hand the device back to the merchant: a title and an
 * instruction; a tap anywhere dismisses it and tells the activity, when it is a Listener.
 */
public class ReturnToMerchantDialogFragment extends DialogFragment {

  private static final String ARG_TITLE = "title";
  private static final String ARG_INSTRUCTION = "instruction";
  private static final String ARG_IMAGE = "image";
  private static final String ARG_DETAIL = "detail";

  public interface Listener {
    void onDismiss();
  }

  public static ReturnToMerchantDialogFragment newInstance(String title, String instruction) {
    ReturnToMerchantDialogFragment fragment = new ReturnToMerchantDialogFragment();
    Bundle args = new Bundle();
    args.putString(ARG_TITLE, title);
    args.putString(ARG_INSTRUCTION, instruction);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The same dialog with an image resource above the title and an optional detail line under the
   * instruction.
   */
  public static ReturnToMerchantDialogFragment newInstance(int imageResId, String detail, String title,
      String instruction) {
    // Extends the bundle the two-argument factory stored with setArguments instead of building a
    // second one.
    ReturnToMerchantDialogFragment fragment = newInstance(title, instruction);
    fragment.getArguments().putInt(ARG_IMAGE, imageResId);
    fragment.getArguments().putString(ARG_DETAIL, detail);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, R.style.DialogThemeNoWindow);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.return_to_merchant_dialog_fragment, container, false);
    TextView title = (TextView) view.findViewById(R.id.title);
    title.setText(getArguments().getString(ARG_TITLE));
    // The -1 default and the positive test leave the title without an image when the key is
    // absent, as with the two-argument factory, or the id is 0; otherwise the image sits above the
    // title text.
    if (getArguments().getInt(ARG_IMAGE, -1) > 0) {
      title.setCompoundDrawablesWithIntrinsicBounds(0, getArguments().getInt(ARG_IMAGE), 0, 0);
    }
    String instruction = getArguments().getString(ARG_INSTRUCTION);
    // With a null detail the instruction stands alone; otherwise the detail goes on a second line,
    // so "Please return" and "Approved" show as two lines.
    String detail = getArguments().getString(ARG_DETAIL);
    ((TextView) view.findViewById(R.id.instruction)).setText(detail == null ? instruction : instruction + "\n" + detail);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    return view;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    Activity activity = getActivity();
    // Also false when the fragment has no activity, so no callback is made then.
    if (activity instanceof Listener) {
      ((Listener) activity).onDismiss();
    }
  }
}
