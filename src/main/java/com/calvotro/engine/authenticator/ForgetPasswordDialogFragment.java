/*
 * Passes a typed email address to a listener. setEmailAddress supplies the prefill text and the
 * listener. Send trims the input and rejects an empty value with an error dialog; otherwise it
 * hides the keyboard, dismisses the dialog and calls the listener. The dialog must be hosted by
 * LoginActivity, since it calls that activity's methods through a cast.
 */
package com.calvotro.engine.authenticator;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.calvotro.common.util.Utils;
import com.calvotro.engine.R;

/**
 * Dialog that asks the user for the email address to use
 * for a forgotten password.
*/
public class ForgetPasswordDialogFragment extends DialogFragment
{
    /**
     * The prefill text and listener are plain fields, not arguments, so they are gone if the
     * system recreates the fragment.
     */
    String mEmailAddress;
    Listener mListener;
    EditText mEmailEditText;

    public static ForgetPasswordDialogFragment newInstance() {
        return new ForgetPasswordDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
        // Back presses and outside taps do not close the dialog; only Send or Cancel dismiss it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forget_password_dialog_fragment, container, false);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().setTitle(getResources().getString(R.string.forgotPasswordTitle));
        ((LoginActivity)getActivity()).showDialogTitle(getResources().getString(R.string.forgotPasswordTitle),view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        mEmailEditText = (EditText)getView().findViewById(R.id.enterEmailPhoneEdit);
        // Applies an address given to setEmailAddress before the view existed.
        mEmailEditText.setText(mEmailAddress);

        // Replaces the mode set in onCreateView so the keyboard shows for the email field that
        // gets focus next.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        mEmailEditText.requestFocus();

        //'Send' button
        Button sendButton = (Button)getView().findViewById(R.id.enterEmailPhoneSend);
        sendButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The input is trimmed, so whitespace alone, such as three spaces, becomes empty
                // and brings up the error dialog while this dialog stays open.
                String email = mEmailEditText.getText().toString().trim();

                // Require a non-empty email address.
                String tempEmail = email;
                if (TextUtils.isEmpty(tempEmail)) tempEmail = null;

                if (  TextUtils.isEmpty(tempEmail) ) {
                    Utils.showErrorDialog(getActivity(),getString(R.string.L_engine_Error),getString(R.string.L_engine_Enter_a_valid_email_address));
                    return;
                }

                ((LoginActivity)getActivity()).hideKeyboard(mEmailEditText);

                // The dialog is dismissed before the listener runs with the trimmed address.
                dismiss();

                if (mListener != null) {
                    mListener.forgetEmailAdded(tempEmail);
                }
            }

        });

        //'Cancel' button
        Button cancelButton = (Button)getView().findViewById(R.id.enterEmailPhoneCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((LoginActivity)getActivity()).hideKeyboard(mEmailEditText);
                dismiss();
            }
        });

    }

    /**
     * Works before or after the view exists: an existing field is updated at once, and otherwise
     * onActivityCreated applies the address.
     */
    public void setEmailAddress(String emailAddress, Listener listener) {
        mEmailAddress = emailAddress;
        mListener = listener;
        if (mEmailEditText != null) {
            mEmailEditText.setText(mEmailAddress);
        }
    }


    public interface Listener {
        void forgetEmailAdded(String email);
    }
}
