/*
 * Shows a dialog with a code field and asks the hosting activity's merchant to disable self
 * service with the typed code. The activity must implement MerchantSource. On success the
 * activity's options menu is rebuilt and the dialog closes. A refusal, or a missing merchant,
 * clears the field and reveals the help text, and the dialog stays open. Cancel only closes it.
 */
package com.calvotro.common.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotro.common.R;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantSource;

/**
 * Leaves self-service mode: the merchant types the code self service was enabled with. A wrong code keeps
 * the dialog open and shows the help text.
 */
public class DisableSelfServiceDialogFragment extends DialogFragment {

  public static DisableSelfServiceDialogFragment newInstance() {
    return new DisableSelfServiceDialogFragment();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setTitle(R.string.disableSelfServiceTitle);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.disable_self_service_dialog_fragment, container, false);
    final EditText codeEdit = (EditText) view.findViewById(R.id.disableSelfServiceCodeEdit);
    final TextView help = (TextView) view.findViewById(R.id.disableSelfServiceHelp);
    view.findViewById(R.id.disableSelfServiceButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The activity is cast, so a host that is not a MerchantSource throws ClassCastException
        // on the first tap of the button.
        Merchant merchant = ((MerchantSource) getActivity()).getMerchant();
        if (merchant != null && merchant.disableSelfService(codeEdit.getText().toString())) {
          // Rebuilds the activity's options menu so it is drawn again for the merchant's new
          // state.
          getActivity().invalidateOptionsMenu();
          dismiss();
        } else {
          // A failed attempt empties the field, so the next code is typed from scratch.
          codeEdit.setText("");
          help.setText(R.string.disableSelfServiceHelp);
          help.setVisibility(View.VISIBLE);
        }
      }
    });
    view.findViewById(R.id.disableSelfServiceCancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    return view;
  }
}
