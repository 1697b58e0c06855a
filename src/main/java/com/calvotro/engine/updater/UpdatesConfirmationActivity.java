/*
 * Gets the list of app names from the launching intent and, on first creation only, shows a dialog
 * fragment that cannot be dismissed by back or outside touches. The fragment builds an AlertDialog
 * and starts a 30 second timer that rewrites the message every second with the remaining seconds.
 * The timer running out or the Continue button starts the install service and finishes the
 * activity. The Cancel button stops the timer, schedules a later check through UpdateService and
 * finishes the activity.
 */
package com.calvotro.engine.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.R;

public class UpdatesConfirmationActivity extends Activity {

/*
This Activity shows a dialog with information about what updates are available, and a countdown timer.

The user can cancel the update while the countdown is running.

If not canceled, after the countdown reaches 0, an intent is sent to start the
service which installs the updates.

*/

  public final static String EXTRA_APPS_TO_UPDATE = "extra_apps_to_update";

  private String[] mAppsToUpdate;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mAppsToUpdate = getIntent().getStringArrayExtra(EXTRA_APPS_TO_UPDATE);

    // When the activity is recreated, the FragmentManager restores the dialog fragment itself, so
    // showing a new one here would put a second dialog on screen.
    if (savedInstanceState == null) {
      CountDownDialogFragment countDownDialogFragment = new CountDownDialogFragment();
      countDownDialogFragment.setCancelable(false);
      countDownDialogFragment.show(getFragmentManager(), "CountDownDialogFragment");
    }
  }

  public static class CountDownDialogFragment extends DialogFragment {
    public final static int DIALOG_UPDATE_INTERVAL_IN_MS = 1000;
    /**
     * With a 1000 ms tick over 30000 ms, the message counts down 30, 29, 28 and so on, because
     * getMessage divides the remaining milliseconds by 1000.
     */
    public final static int COUNT_DOWN_TIME_IN_MS = 30000;

    /**
     * Started in onCreateDialog, stopped by the Cancel button and in onDestroyView, so a recreated
     * fragment gets a new timer that counts from the full 30 s again.
     */
    private final CountDownTimer mCountDownTimer = new CountDownTimer(COUNT_DOWN_TIME_IN_MS, DIALOG_UPDATE_INTERVAL_IN_MS) {
      @Override
      public void onTick(long millisUntilFinished) {
        // Once the fragment is being removed, its dialog is going away, so the tick does not
        // update the message.
        if (isRemoving()) {
            return;
        } else if (isAdded()) {
            mAlertDialog.setMessage(getMessage(millisUntilFinished));
        }
      }

      @Override
      public void onFinish() {
        // The dialog is closed before the service starts, and sendDoUpdatesIntent then finishes
        // the host activity.
        mAlertDialog.cancel();
        sendDoUpdatesIntent();
      }
    };

    private AlertDialog mAlertDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.dlg_app_updates_title)
          .setCancelable(false)
          .setMessage(getMessage(COUNT_DOWN_TIME_IN_MS))
          .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                 // clicked continue - start the updates now

                                 sendDoUpdatesIntent();

                                 ALog.v(this, "continue button click");
                               }
                             }
          )
          .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                 // stop countdown timer

                                 mCountDownTimer.cancel();

                                 // schedule next check
                                 UpdateService.scheduleDelayedCheck((UpdatesConfirmationActivity) getActivity());

                                 getActivity().finish();

                                 ALog.v(this, "cancel button click");
                               }
                             }
          );

      mAlertDialog = builder.create();

      // Counting starts only once the dialog exists, because onTick and onFinish both use
      // mAlertDialog.
      mCountDownTimer.start();

      return mAlertDialog;
    }

    @Override
    public void onStart() {
      super.onStart();

      // the system UI visibility flags are set on the dialog's content view
      getDialog().getWindow().getDecorView().findViewById(android.R.id.content)
          .setSystemUiVisibility(268435456);
    }

    public void onDestroyView() {
      super.onDestroyView();
      // Cancelling here keeps the timer from ticking or firing onFinish after the dialog's view is
      // gone.
      mCountDownTimer.cancel();
    }

    private String getMessage(long msLeft) {
      StringBuilder sb = new StringBuilder();
      // The list lives on the hosting activity, so this only works while the fragment is attached
      // to an UpdatesConfirmationActivity.
      String[] appsToUpdate = ((UpdatesConfirmationActivity) getActivity()).mAppsToUpdate;
      if (appsToUpdate != null) {
        for (String appName : appsToUpdate) {
          // For example, names Maps and Mail give the text "-Maps\n-Mail\n"; a null list gives an
          // empty string.
          sb.append('-').append(appName).append('\n');
        }
      }

      // Integer division rounds down, so 29500 ms left is shown as 29.
      return getString(R.string.dlg_app_updates_msg, sb.toString(), msLeft / 1000);
    }

    public void sendDoUpdatesIntent() {
      // Setting the package limits the intent to a service inside this app.
      Intent intent = new Intent("com.calvotro.intent.action.INSTALL_UPDATES").setPackage(getActivity().getPackageName());
      getActivity().startService(intent);
      getActivity().finish();
    }
  }
}
