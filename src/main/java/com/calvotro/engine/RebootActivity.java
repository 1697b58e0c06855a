/*
 * Shows a non-cancelable countdown dialog and then reboots the device through PowerManager, or
 * reboots at once when the screen is off. onCreate picks the reboot reason: a string resource by
 * default, or the launching intent's reason extra when it has one. It passes that reason to the
 * nested dialog fragment through its arguments. The fragment's CountDownTimer, started when the
 * dialog is built, rewrites the message every second and after thirty seconds finishes the
 * activity and calls the outer reboot. The Cancel button stops the timer and only finishes the
 * activity.
 */
package com.calvotro.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.util.Platform2;

public class RebootActivity extends Activity {
    public static final String TAG = RebootActivity.class.getSimpleName();
    public static final String EXTRA_REASON = "reason";
    private PowerManager mPowerManager;

    private boolean canceled = false;
    private String reason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // When the screen is off the dialog is skipped and the reboot happens immediately;
        // otherwise the user gets the countdown with a chance to cancel.
        if (mPowerManager.isScreenOn()) {
            reason = getString(R.string.rebootActivityReason);
            if (getIntent() != null && getIntent().hasExtra(EXTRA_REASON)) {
                reason = getIntent().getStringExtra(EXTRA_REASON);
            }
            CountDownDialogFragment countDown = CountDownDialogFragment.newInstance(reason);
            // With cancel disabled, back presses and outside taps don't dismiss the dialog, so
            // only the Cancel button or the timer's end close it.
            countDown.setCancelable(false);
            countDown.show(getFragmentManager(), "CountDownDialogFragment");
        } else {
            ALog.d(this, "screen off, issuing immediate reboot");
            // The activity is finished before the reboot request, so it is already finishing when
            // PowerManager.reboot is called.
            finish();
            reboot();
        }
    }

    private void reboot() {
        ALog.d(this, "reboot now");
        // reason is the string chosen in onCreate and is handed to PowerManager.reboot as the
        // reboot reason.
        mPowerManager.reboot(reason);
    }

    public static class CountDownDialogFragment extends DialogFragment {

        /**
         * Total countdown length and tick period: 30000 ms at 1000 ms per tick gives about thirty
         * message refreshes.
         */
        public static final int COUNT_DOWN_TIME_IN_MS = 30000;
        public static final int DIALOG_UPDATE_INTERVAL_IN_MS = 1000;

        private RebootActivity mActivity;
        private AlertDialog mAlertDialog;

        public static CountDownDialogFragment newInstance(String reason) {
            CountDownDialogFragment f = new CountDownDialogFragment();
            Bundle args = new Bundle();
            args.putString(EXTRA_REASON, reason);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast requires that the fragment is attached only to RebootActivity; the timer
            // callbacks and the Cancel button reach the activity's private members through this
            // reference.
            mActivity = (RebootActivity) activity;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(getMessage(COUNT_DOWN_TIME_IN_MS))
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ALog.v(this, "user canceled reboot");
                            mCountDownTimer.cancel();
                            mActivity.canceled = true;
                            mActivity.finish();
                        }
                    });

            mAlertDialog = builder.create();
            // The timer starts when the dialog is created rather than when it is shown, so the
            // seconds count from dialog creation.
            mCountDownTimer.start();

            return mAlertDialog;
        }

        // sets system UI flags for this dialog instance
        @Override
        public void onStart() {
            // FLAG_NOT_FOCUSABLE is set before super.onStart shows the window and cleared after
            // the navigation bar is hidden, so the window takes focus only once the system UI
            // flags are applied.
            if (Platform2.supportsFeature(mActivity, Platform2.Feature.CUSTOMER_MODE)) {
                // keep the window unfocusable while the system UI flags are applied
                getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                super.onStart();
                // hide the navigation bar
                int flags = getDialog().getWindow().getDecorView().getSystemUiVisibility();
                getDialog().getWindow().getDecorView().setSystemUiVisibility(
                        flags |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else if (Platform.isCloverStation()) {
                super.onStart();
                // platform-specific system UI flag applied to the content view
                final View decor = getDialog().getWindow().getDecorView();
                decor.findViewById(android.R.id.content)
                        .setSystemUiVisibility(0x10000000);
            } else {
                super.onStart();
            }
        }

        /**
         * Built with the fragment instance, so each fragment owns one timer; the Cancel button and
         * onDestroyView both cancel it.
         */
        private final CountDownTimer mCountDownTimer = new CountDownTimer(COUNT_DOWN_TIME_IN_MS, DIALOG_UPDATE_INTERVAL_IN_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks can still arrive while the fragment is being removed or after it is
                // detached; this guard skips message updates then.
                if (!isRemoving() && isAdded()) {
                    mAlertDialog.setMessage(getMessage(millisUntilFinished));
                }
            }

            @Override
            public void onFinish() {
                ALog.v(this, "30 second timer countdown complete, will reboot");
                mAlertDialog.cancel();
                mActivity.finish();
                mActivity.reboot();
            }
        };

        private String getMessage(long millisUntilFinished) {
            // Integer division truncates: 29500 ms left shows 29 seconds, and the first message
            // built in onCreateDialog from 30000 shows 30; the count also selects the plural form.
            int seconds = (int) (millisUntilFinished / 1000);
            return getArguments().getString(EXTRA_REASON) + "\n\n" + getResources().getQuantityString(R.plurals.rebootActivityCountdown, seconds, seconds);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Stops the timer when the dialog's view is torn down, so onFinish cannot reboot after
            // the fragment is gone.
            mCountDownTimer.cancel();
        }
    }
}
