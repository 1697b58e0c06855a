/*
 * Appends six setup checks to the caller's collection: app access permission, the current
 * employee, the Clover handle and merchant, an auth token, APK dependencies and a final
 * permissions check. Each check is a SetupCallable that holds the activity only weakly. Its call()
 * returns false once the activity is gone, finishing or not resumed, and otherwise delegates to
 * callInternal. The checks share state through the activity's setters, so the employee, Clover and
 * auth result stored by one task are what later calls read. UI work such as toasts is posted to a
 * single main-thread handler so it runs on the UI thread whatever thread invokes call().
 */
package com.calvotro.common2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.util.CloverAuth;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.EmployeeConnector;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class SetupTasks {

  private final static String TAG = SetupTasks.class.getSimpleName();

  /**
   * Shared by every task and bound to the main looper, so posted toasts and activity callbacks run
   * on the UI thread.
   */
  private final static Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Mutates the given collection in a fixed add order; running the tasks is left to the caller.
   */
  public static void addTasks(final CommonActivityApi commonActivity, Collection<SetupCallable> tasks) {

   tasks.add(new SetupCallable(commonActivity) {
      @Override
      public Boolean callInternal(final CommonActivityApi commonActivity) {
        try {
          // The task's result is exactly this check; a false result also schedules a toast on the
          // main thread.
          boolean hasPermission = commonActivity.getPermissionsChecker().checkAccessPermission(commonActivity.getContext(), commonActivity.getAccount(), null);
          if(!hasPermission) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                // Re-checked when the runnable runs, since the activity may have paused between
                // posting and running; in that case no toast is shown.
                if(commonActivity.getState().resumed) {
                  Toast.makeText(commonActivity.getContext(), R.string.you_do_not_have_permission_to_use_this_app, Toast.LENGTH_LONG).show();
                }
              }
            });
          }
          return hasPermission;
        } catch (IllegalArgumentException e) {
          // An IllegalArgumentException from the checker is logged and reported with a short
          // toast, and the task then falls through to return false.
          ALog.w(this, e, "failed checking permissions");
          handler.post(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(commonActivity.getContext(), R.string.unable_to_connect_to_clover_services, Toast.LENGTH_SHORT).show();
            }
          });
        }
        return false;
      }
    });

    tasks.add(new SetupCallable(commonActivity) {
      @Override
      public Boolean callInternal(CommonActivityApi commonActivity) {
        // An employee already on the activity skips the fetch.
        Employee employee = commonActivity.getEmployee();
        if (employee != null) {
          // success
          return true;
        } else {
          EmployeeConnector connector = (EmployeeConnector)commonActivity.getConnector("employee");
          if (connector != null) {
            try {
              employee = connector.getEmployee();
              commonActivity.setEmployee(employee);
              // Succeeds when no employee is required or the fetch produced one: requiresEmployee
              // false with the connector returning null gives true, while requiresEmployee true
              // with null gives false. A missing connector or a thrown exception gives false.
              return !commonActivity.isRequiresEmployee() || commonActivity.getEmployee() != null;
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        return false;
      }
    });

    tasks.add(new SetupCallable(commonActivity) {
      @Override
      public Boolean callInternal(CommonActivityApi commonActivity) {
        Clover clover = commonActivity.getClover();
        if (clover != null) {
          // success
          return true;
        } else {
          CloverConnector connector = (CloverConnector)commonActivity.getConnector("clover");
          if (connector != null) {
            try {
              // The merchant is copied from the fetched Clover only when one was returned, and the
              // task succeeds only with a non-null Clover.
              commonActivity.setClover(connector.getClover());
              if (commonActivity.getClover() != null) {
                commonActivity.setMerchant(commonActivity.getClover().getMerchant());
              }
              return commonActivity.getClover() != null;
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        return false;
      }
    });

    tasks.add(new SetupCallable(commonActivity) {
      @Override
      public Boolean callInternal(CommonActivityApi commonActivity) {
        // An auth result from an earlier run makes the task succeed without authenticating again.
        if (commonActivity.getAuthResult() != null) {
          return true;
        }

        try {
          if(commonActivity.getPackageManager().checkPermission(Manifest.permission.USE_CREDENTIALS, commonActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            try {
              // Blocks for up to 30 seconds. A SecurityException fails the task, and any other
              // exception reaches the outer catch and also fails it.
              commonActivity.setAuthResult(CloverAuth.authenticate(commonActivity.getContext(), commonActivity.getAccount(), false, 30l, TimeUnit.SECONDS));
              ALog.i(this, "Obtained auth result: %s, package: %s",  commonActivity.getAuthResult(), commonActivity.getPackageName());
              return true;
            } catch (SecurityException e) {
              ALog.w(this,"Unable to obtain auth token: %s (permissions problem?), package: %s", e, commonActivity.getPackageName());
              return false;
            }
          } else {
            // Without the permission no auth result is obtained, but setup still succeeds
            ALog.i(this, "Not granted permission: %s, auth result is not available, package: %s", Manifest.permission.USE_CREDENTIALS, commonActivity.getPackageName());
            return true;
          }
        } catch (Exception e) {
          ALog.e(this, e, "Unable to obtain auth token, package: %s", commonActivity.getPackageName());
          return false;
        }
      }
    });

    tasks.add(new SetupCallable(commonActivity) {
      @Override
      public Boolean callInternal(final CommonActivityApi commonActivity) {
        try {
          // On unmet dependencies, the activity's failure callback is posted to the main thread
          // and the task fails.
          if (!commonActivity.isApkDependenciesMet()) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                commonActivity.onApkDependenciesFailed();
              }
            });
            return false;
          }

          return true;
        } catch (Exception e) {
          e.printStackTrace();
          return false;
        }

      }
    });

    tasks.add(new SetupCallable(commonActivity) {
      @Override
      public Boolean callInternal(CommonActivityApi commonActivity) {
        // Always succeeds; it passes whatever employee an earlier task stored, which may be null.
        commonActivity.getPermissionsChecker().checkPermissions(commonActivity.getContext(), commonActivity.getAccount(), commonActivity.getEmployee());
        return true;
      }
    });
  }

  /**
   * Template for one setup step: a subclass overrides one of the callInternal overloads, and
   * call() first guards against a vanished or inactive activity.
   */
  public static abstract class SetupCallable implements Callable<Boolean> {
    /**
     * Weak, so a queued task does not keep a destroyed activity reachable.
     */
    private WeakReference<CommonActivityApi> mCommonActivityWeakReference;

    protected SetupCallable(CommonActivityApi commonActivity) {
      mCommonActivityWeakReference = new WeakReference(commonActivity);
    }

    @Override
    public final Boolean call() {
      CommonActivityApi commonActivity = mCommonActivityWeakReference.get();
      // Going away?
      if (commonActivity == null || commonActivity.isFinishing() || !commonActivity.getState().resumed) {
        return false;
      }

      // The deprecated overload is tried only if the CommonActivityApi overload returned false and
      // the object is a CommonActivity, so overriding either one works. Both default to false.
      if (callInternal(commonActivity) || (commonActivity instanceof CommonActivity && callInternal((CommonActivity)commonActivity))) {
        return true;
      }

      return false;
    }

    protected Boolean callInternal(final CommonActivityApi commonActivity) {
      return false;
    }

    @Deprecated
    protected Boolean callInternal(final CommonActivity commonActivity) {
      return false;
    }
  }

}
