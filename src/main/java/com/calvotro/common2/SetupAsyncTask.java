/*
 * Runs an activity's setup callables in order on a background thread, then on the main thread
 * either completes setup or finishes the activity. The activity is held through a weak reference,
 * so each phase first checks that it is still there and does nothing otherwise. Its
 * PermissionsChecker is notified before the work starts and after a successful completion. A
 * pending activity result stored on the activity's state is delivered once setup completes.
 */
package com.calvotro.common2;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Timers;
import com.calvotro.sdk.util.Platform2;

import java.lang.ref.WeakReference;
import java.util.List;

class SetupAsyncTask extends AsyncTask<Void, Void, Boolean> {

  private WeakReference<CommonActivityApi> mCommonActivityWeakReference;
  private List<SetupTasks.SetupCallable> mSetupCallables;

  SetupAsyncTask(CommonActivityApi c, List<SetupTasks.SetupCallable> setupCallables) {
    mCommonActivityWeakReference = new WeakReference<CommonActivityApi>(c);
    mSetupCallables = setupCallables;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    CommonActivityApi c = mCommonActivityWeakReference.get();

    if (c != null) {
      c.getPermissionsChecker().notifyStartChecking();
    }
  }

  @Override
  protected Boolean doInBackground(Void... voids) {
    CommonActivityApi c = mCommonActivityWeakReference.get();
    boolean result = false;
    ALog.i(this, "%s", c != null ? c.getClass().getSimpleName() + " " + c : "null");
    if (c != null) {
      result = true;
      // Stops at the first callable that returns false, or once the task is cancelled, with the
      // result false; an empty list with a live activity gives true.
      for (SetupTasks.SetupCallable setupCallable : mSetupCallables) {
        if (!isCancelled() && setupCallable.call()) {
          // success. continue to the next task.
        } else {
          // on first fail, return fail; do not proceed.
          result = false;
          break;
        }
      }
    }
    ALog.i(this, "%s success: %s isCancelled: %s", c != null ? c.getClass().getSimpleName() + " " + c : "null", result, isCancelled());

    return result;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    CommonActivityApi c = mCommonActivityWeakReference.get();
    ALog.i(this, "result:%s, commonActivity: %s", success, c != null);
    if (c == null) {
      return;
    }
    ALog.i(this, "%s %s isFinishing: %s, resumed: %s", c.getClass().getSimpleName(), c, c.isFinishing(), c.getState().resumed);

    // A finishing or destroyed activity is disconnected; one that is merely not resumed is left
    // alone, and setupComplete stays unset.
    if (c.isFinishing() || c.getState().destroyed || !c.getState().resumed) {
      if (c.isFinishing() || c.getState().destroyed) {
        c.disconnect();
      }
      return;
    }

    // On failure, a missing employee opens the PIN login screen unless Platform2.isClover() is
    // true, and the activity finishes in either case.
    if (!success) {
      if (c.getEmployee() == null
          && !Platform2.isClover()) {
        c.startPinLoginActivity();
      }
      c.finish();
    } else if (c.completeSetup()) {
      c.getState().setupComplete = true;
      if (!c.getState().onSetupListeners.isEmpty()) {
        for (OnSetupCompleteListener setupListener : c.getState().onSetupListeners) {
          setupListener.onSetupComplete();
        }
      }
      c.getPermissionsChecker().notifyChecked();
      // A stored activity result is delivered only if both codes were recorded and the activity is
      // resumed; the stored values are cleared in every case.
      if (c.getState().activityResultRequestCode != null
          && c.getState().activityResultResultCode != null
          && c.getState().resumed) {
        c.deliverSetupCompleteActivityResult(c.getState().activityResultRequestCode,
                c.getState().activityResultResultCode, c.getState().activityResultData);
      }

      c.getState().activityResultData = null;
      c.getState().activityResultRequestCode = null;
      c.getState().activityResultResultCode = null;

      // Measured from the last resume and recorded under the lowercased class name, e.g.
      // MainActivity gives "mainactivity.time.setup".
      long timeTaken = SystemClock.elapsedRealtime() - c.getState().resumeTimestamp;
      Timers.instance(c.getContext()).record(c.getClass().getSimpleName().toLowerCase() + ".time.setup", timeTaken);
      ALog.i(this, "%s %s setup tasks took: %dms", c.getClass().getSimpleName(), c, timeTaken);
    } else {
      c.finish();
    }
  }

  @Override
  protected void onCancelled(Boolean aBoolean) {
    CommonActivityApi c = mCommonActivityWeakReference.get();
    ALog.i(this, "commonActivity: %s", c != null);
    if (c == null) {
      return;
    }
    ALog.i(this, "%s %s isFinishing: %s, resumed: %s", c.getClass().getSimpleName(), c, c.isFinishing(), c.getState().resumed);

    // Cancellation disconnects only a finishing or destroyed activity.
    if (c == null || !c.isFinishing() && !c.getState().destroyed) {
      return;
    }

    c.disconnect();
  }

  static class SetupAsyncTaskCreator {
    public SetupAsyncTask create(CommonActivityApi c, List<SetupTasks.SetupCallable> setupCallables) {
      return new SetupAsyncTask(c, setupCallables);
    }
  }
}
