/*
 * A full-screen activity that installs pending app updates and shows each app's progress in a
 * dialog that cannot be cancelled. InstallTask loads the apps whose stored version code is newer
 * than the installed one, publishes a row for each, and hands their file paths to InstallerManager
 * with a ResultReceiver. That receiver runs on the main looper: code 1 marks a row as installing,
 * code 2 marks it as succeeded or failed, and code 3 ends the pass. showInstallationComplete then
 * enables Continue and starts AppsIntentService. mInstalling carries the busy state to a dialog
 * that is restored after recreation.
 */
package com.calvotro.engine.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.providers.AndroidAppInfo;
import com.calvotro.common.updater.UpdaterUtils;
import com.calvotro.common2.crash.Reporter;
import com.calvotro.engine.R;
import com.calvotro.engine.io.AppsIntentService;
import com.calvotro.sdk.InstallerManager;

import java.util.ArrayList;
import java.util.List;

public class InstallerActivity extends Activity {
  private Handler mHandler;
  private List<AppStatus> mAppStatusList = new ArrayList<AppStatus>();

  private ArrayAdapter<AppStatus> mListAdapter;
  private InstallProgressDialogFragment mProgressDialogFragment;
  private DownloadManager mDownloadManager;
  /**
   * Starts true, so the dialog's onStart keeps Continue disabled until the pass ends or nothing
   * was handed off.
   */
  private boolean mInstalling = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Results are posted to a main-looper Handler so that the list and the adapter are only
    // changed on the UI thread.
    mHandler = new Handler(Looper.getMainLooper());

    mListAdapter = new AppListAdapter(this, mAppStatusList);

    // After recreation the fragment manager brings the dialog back under this tag, so it is reused
    // rather than shown a second time.
    if (savedInstanceState != null) {
      mProgressDialogFragment = (InstallProgressDialogFragment) getFragmentManager()
          .findFragmentByTag("InstallProgressDialogFragment");
    }
    // Only a freshly shown dialog starts an install pass.
    if (mProgressDialogFragment == null) {
      mProgressDialogFragment = new InstallProgressDialogFragment();
      mProgressDialogFragment.setCancelable(false);

      mProgressDialogFragment.show(getFragmentManager(), "InstallProgressDialogFragment");
      new InstallTask().execute();
    } else {
      // The earlier pass carries on in the installer; this instance gets no callbacks from it.
      mInstalling = false;
    }
  }

  private ArrayAdapter<AppStatus> getListAdapter() {
    return mListAdapter;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Each new intent runs another pass with the same dialog; onPreExecute clears the rows and
    // disables Continue again.
    new InstallTask().execute();
  }

  /**
   * Links one queued app to the state of its row; INITIAL shows as a blank status.
   */
  private static class AppStatus {
    private AndroidAppInfo appInfo;
    private InstallStatus installStatus;

    private AppStatus(AndroidAppInfo appInfo) {
      this.appInfo = appInfo;
      this.installStatus = InstallStatus.INITIAL;
    }
  }

  public static class InstallProgressDialogFragment extends DialogFragment {
    TextView message;
    ListView listview;
    Button button;

    public InstallProgressDialogFragment() {
      super();
      setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      View v = getActivity().getLayoutInflater()
          .inflate(R.layout.installer_dialog, null);
      message = (TextView) v.findViewById(R.id.message);
      listview = (ListView) v.findViewById(R.id.list);
      // Hides system UI elements while the dialog is visible.
      v.setSystemUiVisibility(268435456);

      // The dialog shows the host activity's adapter, so this fragment only works inside
      // InstallerActivity.
      listview.setAdapter(((InstallerActivity) getActivity()).getListAdapter());

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.dlg_app_install_title)
          .setCancelable(false)
          .setView(v)
      .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          getActivity().finish();
        }
      });
      AlertDialog alertDialog = builder.create();

      return alertDialog;
    }

    @Override
    public void onStart() {
      super.onStart();
      // The positive button exists only once the dialog is shown, which is why it is looked up
      // here. Its enabled state comes from mInstalling, so a restored dialog matches where the
      // install stands.
      button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
      button.setEnabled(!((InstallerActivity)getActivity()).mInstalling);
    }

    /**
     * Before onStart the button is null and the call does nothing; onStart then applies
     * mInstalling.
     */
    public void setButtonEnabled(boolean enabled) {
      if (button != null) {
        button.setEnabled(enabled);
      }
    }

    /**
     * Unlike the button, message is not null-checked, so this needs onCreateDialog to have run.
     */
    public void setMessageText(int msgResId) {
      message.setVisibility(View.VISIBLE);
      message.setText(msgResId);
    }

    public void setMessageVisibility(int visibility) {
      message.setVisibility(visibility);
    }

    public void setTitle(int titleResId) {
      if (getDialog() != null) {
        ((AlertDialog) getDialog()).setTitle(getActivity().getString(titleResId));
      }
    }
  }

  private class InstallTask extends AsyncTask<Void, Object, Boolean> {
    @Override
    protected void onProgressUpdate(Object... values) {
      // The adapter keeps the list it was built with, so the published rows are copied into it.
      // The AppStatus objects themselves are shared with the task's list, so later status changes
      // only need notifyDataSetChanged.
      mAppStatusList = (List) values[0];
      mListAdapter.clear();
      mListAdapter.addAll(mAppStatusList);
    }

    @Override
    protected void onPreExecute() {
      mListAdapter.clear();

      mProgressDialogFragment.setTitle(R.string.dlg_app_install_title);
      mProgressDialogFragment.setButtonEnabled(false);
      mInstalling = true;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      ALog.d(this, "+doInBackground");

      boolean result = false;
      // For example, an installed version 5 with an available version 7 is queued. An entry whose
      // current_version_code is 0 is skipped, and so is this app's own package.
      List<AndroidAppInfo> installQueue = UpdaterUtils.getAppsInfo(getContentResolver(),
          "current_version_code<version_code AND current_version_code!=0 AND package !='"
              + getPackageName() + "'", null);

      PackageManager pm = getPackageManager();
      // With a null or empty queue, result stays false, so onPostExecute shows the "none" message.
      if (installQueue != null && !installQueue.isEmpty()) {
        ALog.d(this, "doInBackground - number of apps to install: %s",
            installQueue.size());
        try {
          final List<AppStatus> appStatusList = new ArrayList<AppStatus>();
          ArrayList<String> filePaths = new ArrayList<>();
          for (AndroidAppInfo appInfo : installQueue) {
            filePaths.add(appInfo.localFilePath);
            appStatusList.add(new AppStatus(appInfo));
          }
          publishProgress(appStatusList);

          // The receiver is built on the background thread, but because it is tied to mHandler its
          // results arrive on the main thread.
          ResultReceiver callback = new ResultReceiver(mHandler) {
              @Override
              protected void onReceiveResult(int resultCode, Bundle resultData) {
                String packageName = resultData.getString("package_name");
                int opResultCode = resultData.getInt("return_code", 0);
                AndroidAppInfo appInfo = null;
                for (AndroidAppInfo ai : installQueue) {
                  // The reported "package_name" is matched against each entry's package name and
                  // also its file path, and the first entry that matches is used.
                  if ((ai.packageName != null && ai.packageName.equals(packageName)) ||
                      (ai.localFilePath != null && ai.localFilePath.equals(packageName))) {
                    appInfo = ai;
                    break;
                  }
                }
                ALog.d(this, "doInBackground - onReceiveResult packageName: %s, opResultCode: %s, appInfo: %s",
                    packageName,
                    opResultCode,
                    appInfo != null ? appInfo.toString() : "");
                switch (resultCode) {
                  case 1: {
                    if (appInfo != null) {
                      // appStatusList was built in the same order as installQueue, so indexOf in
                      // the queue gives the index of the row.
                      appStatusList.get(installQueue.indexOf(appInfo)).installStatus = InstallStatus.INSTALLING;
                      mListAdapter.notifyDataSetChanged();
                    }
                    break;
                  }
                  case 2: {
                    if (appInfo != null) {
                      // The download is cleaned up whether the install succeeded or not.
                      UpdaterUtils.cleanupDownload(getContentResolver(), mDownloadManager, appInfo);
                      AppStatus status = appStatusList.get(installQueue.indexOf(appInfo));
                      // A missing return_code reads as 0, so it counts as a failure and is
                      // reported.
                      if (opResultCode == 1) {
                        UpdaterUtils.updateVersionInfo(getContentResolver(), pm, appInfo);
                        status.installStatus = InstallStatus.SUCCEEDED;
                        mListAdapter.notifyDataSetChanged();
                      } else {
                        Reporter.getInstance(InstallerActivity.this).report("install failed for app: "+appInfo.name+", opResultCode: "+opResultCode+", appInfo:"+appInfo);
                        status.installStatus = InstallStatus.FAILED;
                        mListAdapter.notifyDataSetChanged();
                      }
                    }
                    break;
                  }
                  case 3: {
                    // Code 3 passes true, which shows the completion title instead of the "none"
                    // message.
                    showInstallationComplete(true);
                    break;
                  }
                }
              }
          };
          // Round-trip through a Parcel so the receiver is sent as a plain ResultReceiver
          Parcel p = Parcel.obtain();
          callback.writeToParcel(p, 0);
          p.setDataPosition(0);
          callback = ResultReceiver.CREATOR.createFromParcel(p);
          // The copy forwards each send through a binder to the original callback, so results
          // still reach mHandler.
          p.recycle();
          // Handed to the installer app as the SDK reaches it (its provider, else its host
          // packages): Android refuses a service intent that names no package. true only means the
          // request was handed off. Completion arrives as code 3 on the callback.
          result = InstallerManager.install(InstallerActivity.this, filePaths, callback);

        } catch (Exception e) {
          // An exception leaves result false, so the pass ends with the "none" message.
          e.printStackTrace();
        }
      }
      ALog.d(this, "-doInBackground");

      return result;
    }

    @Override
    protected void onPostExecute(Boolean installAttempted) {
      // When the hand-off fails the pass ends here; when it succeeds, the dialog stays busy until
      // code 3 arrives.
      if (!installAttempted) {
        showInstallationComplete(installAttempted);
      }
    }
  }

  /**
   * The flow here also runs while the activity is finishing.
   */
  private void showInstallationComplete(boolean installAttempted) {
    // mInstalling is cleared first, so a dialog that starts later still enables Continue.
    mInstalling = false;
    // The dialog is left alone while the activity finishes, but the app sync below still starts.
    if (!isFinishing()) {
      mProgressDialogFragment.setButtonEnabled(true);
      if (installAttempted) {
        mProgressDialogFragment.setTitle(R.string.dlg_app_install_msg_complete);
        mProgressDialogFragment.setMessageVisibility(View.GONE);
      } else {
        mProgressDialogFragment.setMessageText(R.string.dlg_app_install_none);
      }
    }
    try {
      Intent appSyncIntent = new Intent(this, AppsIntentService.class);
      startService(appSyncIntent);
    } catch (Exception e) {
      ALog.e(this, e, "showInstallationComplete failed");
    }
  }

  private class AppListAdapter extends ArrayAdapter<AppStatus> {

    private AppListAdapter(Context context, List<AppStatus> appStatusList) {
      super(context, 0, appStatusList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        // A recycled row is reused, so every field below is set again for the current item.
        view = getLayoutInflater().inflate(R.layout.installer_list_item, parent, false);
      }

      TextView nameTextView = (TextView) view.findViewById(R.id.appName);
      TextView statusTextView = (TextView) view.findViewById(R.id.status);
      ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

      AppStatus appStatus = getItem(position);
      nameTextView.setText(appStatus.appInfo.name);
      // INITIAL falls through to default. INVISIBLE keeps the spinner's space so the row does not
      // shift when its state changes.
      switch (appStatus.installStatus) {
        case INSTALLING: {
          statusTextView.setText(R.string.dlg_app_installing);
          progressBar.setVisibility(View.VISIBLE);
          break;
        }

        case SUCCEEDED: {
          statusTextView.setText(R.string.dlg_app_install_success);
          progressBar.setVisibility(View.INVISIBLE);
          break;
        }

        case FAILED: {
          statusTextView.setText(R.string.dlg_app_install_fail);
          progressBar.setVisibility(View.INVISIBLE);
          break;
        }

        default: {
          statusTextView.setText("");
          progressBar.setVisibility(View.INVISIBLE);
        }
      }

      return view;
    }
  }

  private enum InstallStatus {
    INITIAL,
    INSTALLING,
    FAILED,
    SUCCEEDED,
  }
}
